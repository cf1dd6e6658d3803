/*
 * A LinearLayout widget that records microphone audio into one private file, plays it back, or
 * fills that file from a Parse file or a URL download. A RecorderAnimation widens movingLayout
 * across parentLayout as a progress bar and reports elapsed or remaining time, while MediaRecorder
 * and MediaPlayer do the audio work. Both touch controls share one listener that branches on the
 * current flags. The shared state is the isRecording, isPlaying, didUserSeek and pausedFromSeek
 * flags plus currentPlayingTime, which pause() fills from the animator and the seek, resume and
 * reroute paths read back. Hosts call initialize() after construction to supply icons and colors,
 * and the context is cast to Activity and GeneralActivity for screen-on, permission and logging
 * calls.
 */
package com.lanlelor.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.lanlelor.android.basirly.GeneralActivity;
import com.lanlelor.android.basirly.NotificationDetailsActivity;
import com.lanlelor.android.basirly.ProfNotificationDetailsActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.basirly.UploadActivity;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.RecorderSwipeListener;
import com.lanlelor.android.raw.listeners.AnimationEndedInterface;
import com.lanlelor.android.service.AsyncTaskMethodsListener;
import com.lanlelor.android.service.DownloadTask;
import com.lanlelor.android.utils.AudioUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PermissionUtils;
import com.lanlelor.android.utils.RecorderAnimation;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Recorder extends LinearLayout {

    /**
     * Maximum recording length in milliseconds. It caps MediaRecorder through setMaxDuration and
     * sets the length of the recording animation, and initialize() replaces it.
     */
    private int totalDuration = 60000;//for now only 1 minute

    //Views
    private ViewGroup parentLayout;
    /**
     * Its width is the visual progress: 0 means the start and parentLayout's width means full.
     * playFromPhone reads this width back as a fraction of the file.
     */
    private ViewGroup movingLayout;
    private TextView recordText;
    private TextView recordTime;
    private ImageView recordStop;
    private ImageView playPause;
    private DonutProgress donutLoader;
    private ProgressBar loader;
    /**
     * Set by the Parse-based activate(). While this or updateTask is non-null and no file exists
     * yet, pressing record asks first and then cancels the download.
     */
    private ParseFile audioFile;
    private DownloadTask updateTask;

    //listener
    private MediaPlayer.OnCompletionListener completionListener;

    //animation
    private RecorderAnimation animation;

    private boolean isRecording = false;
    private boolean isPlaying = false;
    private boolean didUserRecord = false;
    /**
     * True after a swipe release sets currentPlayingTime, so the next play press goes through
     * playFromSeekedPosition instead of resuming the paused animator.
     */
    private boolean didUserSeek = false;
    /**
     * When true, an animation that ends by cancel leaves the control icons untouched instead of
     * refreshing them.
     */
    private boolean pausedFromSeek = false;
    /**
     * Position in the file in milliseconds. Zero counts as "at the start": it picks record over
     * stop in updateControlButtons and a fresh play over a resumed one in the listener.
     */
    private long currentPlayingTime = 0;
    /**
     * Starting value only; initFromXml replaces it with a file in the app's private audio
     * directory.
     */
    public String audioFileName = "/sdcard/recorder.m4a";

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    private Context mContext;

    /**
     * Drawable resource ids for the control icons. The value 0 clears an image, so the controls
     * show no icon until initialize() sets these.
     */
    private int recorderPlay = 0;
    private int recorderPause = 0;
    private int recorderRecord = 0;
    private int recorderStop = 0;

    /**
     * Color resource ids, resolved through getResources() in initialize() and
     * updateControlButtons.
     */
    private int backColor = android.R.color.white;
    private int recordTextColor = android.R.color.white;
    private int timeTextColor = android.R.color.white;


    public Recorder(Context context)
    {
        super(context);
        // Assigned before initFromXml because the layout is inflated with mContext and strings are
        // later read from it.
        mContext = context;
        initFromXml();
    }

    public Recorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initFromXml();
    }

    /**
     * Later permission checks, popups, screen-on calls and host callbacks cast this context, so it
     * must be an Activity, and a GeneralActivity for the logging paths.
     */
    public void setContext(Context mContext){
        this.mContext = mContext;
    }

    /**
     * Must run after inflation, since it writes to movingLayout, donutLoader and recordTime. The
     * background and time colors apply now; the icon ids and record text color take effect on the
     * next updateControlButtons call.
     */
    public void initialize(int duration, int recorderPlay, int recorderPause, int recorderRecord, int recorderStop, int backColor, int recordTextColor, int timeTextColor){
        totalDuration = duration;
        this.recorderPlay = recorderPlay;
        this.recorderPause = recorderPause;
        this.recorderRecord = recorderRecord;
        this.recorderStop = recorderStop;
        this.backColor = backColor;
        movingLayout.setBackgroundColor(getResources().getColor(backColor));
        donutLoader.setFinishedStrokeColor(ContextCompat.getColor(mContext,android.R.color.white));
        donutLoader.setTextColor(ContextCompat.getColor(mContext,android.R.color.white));
        this.recordTextColor = recordTextColor;
        this.timeTextColor = timeTextColor;
        recordTime.setTextColor(getResources().getColor(timeTextColor));
    }

    /**
     * Points recording, playback and downloads at a named file in the same private directory
     * initFromXml uses. Call it before record or activate, because each of those reads
     * audioFileName at the moment it starts.
     */
    public void setAudioFileName(String audioName) {
        this.audioFileName = new ContextWrapper(MyUtility.appContext).getDir(
                Constants.AUDIO, Context.MODE_PRIVATE).getPath() +"/"+ audioName;
    }

    public void initFromXml(){
        inflate(mContext, R.layout.widget_recorder, this);

        // getDir creates the private audio directory if it is missing, so the path can be written
        // to at once.
        audioFileName = new ContextWrapper(MyUtility.appContext).getDir(
                Constants.AUDIO, Context.MODE_PRIVATE).getPath() +"/"+ Constants.RECORDED_AUDIO_FILE_NAME;

        //views
        parentLayout = (ViewGroup) findViewById(R.id.recorder_main_layout);
        //detect the touch scroll
        parentLayout.setOnTouchListener(new RecorderSwipeListener(this) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return super.onTouch(v, event);
            }

            @Override
            public void scrollingReleased(float percentage, boolean shouldPlay) {
                // Example: a 40000 ms file released at 0.25 gives 10000 ms, and the timer then
                // shows the remaining 30 seconds as 00:30.
                currentPlayingTime = (long) ((float)getFileDuration() * percentage);
                updateTimeText((getFileDuration() - currentPlayingTime) / 1000);
                // Marks the position as user-chosen, so a later play press seeks instead of
                // resuming.
                didUserSeek = true;

                if (shouldPlay)
                    playFromSeekedPosition();

                Log.i("","the percentage is; "+percentage+" / "+currentPlayingTime);
            }
        });

        movingLayout = (LinearLayout) findViewById(R.id.recorder_moving_layout);
        recordText = (TextView) findViewById(R.id.recorder_record_text);
        recordTime = (TextView) findViewById(R.id.recorder_time);
        recordStop = (ImageView) findViewById(R.id.recorder_record_stop);
        recordStop.setOnTouchListener(listener);
        playPause = (ImageView) findViewById(R.id.recorder_play_pause);
        // Starts with no play icon; it appears once a recording or download exists and
        // updateControlButtons runs with false.
        playPause.setImageResource(0);
        loader = (ProgressBar) findViewById(R.id.player_loader);
        loader.setVisibility(GONE);

        donutLoader = (DonutProgress) findViewById(R.id.loader_donut_progress);
        donutLoader.setVisibility(GONE);

        // With both flags false and position 0, this shows the record icon and hides play.
        updateControlButtons(true);

        //listener
        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playingFinished();
            }
        };
    }

    /**
     * Only players set up after this call get the new listener; a player already running keeps the
     * old one.
     */
    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Called when MediaRecorder.stop fails, so a broken partial file is not later played or
     * measured.
     */
    public void deleteFileIfExists(){
        File audioFile = new File(audioFileName);
        if (audioFile.exists())
            audioFile.delete();
    }

    /**
     * The record button uses this to decide whether to ask before overwriting an earlier recording
     * or download.
     */
    public boolean isFileExist(){
        File audioFile = new File(audioFileName);
        return audioFile.exists();
    }

    public boolean isDidUserRecord() {
        return didUserRecord;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Resets the bar to width 0, then builds a new animation sized to the parent and starts it.
     * Posting to movingLayout lets layout finish first, so parentLayout.getWidth() is read after
     * measurement. play() also comes here for playback when no animation exists; with isRecording
     * false, the timer then counts down.
     */
    public void record(final int duration){
        resetRecorder();

        movingLayout.post(new Runnable() {
            @Override
            public void run() {
                // The play control gets its listener only here and after a successful download, so
                // before either happens it ignores touches.
                playPause.setOnTouchListener(listener);
                // Runs for duration plus 1000 ms; with the 60000 ms default the bar takes 61000 ms
                // to fill.
                animation = new RecorderAnimation(movingLayout, 0, (duration + 1000), parentLayout.getWidth(), new AnimationEndedInterface() {
                    @Override
                    public void animationEnded(int totalTime, boolean canceled) {
                        isRecording = false;
                        isPlaying = false;
                        didUserSeek = false;
                        // An animation that runs to its end (not canceled) also stops the
                        // MediaRecorder and resets the position to zero, so the next record/stop
                        // press starts fresh.
                        if (!canceled){
                            stopRecordingAudio();
                            currentPlayingTime = 0;
                            pausedFromSeek = false;
                            makeRecorderInteractWithActivity();
                        }

                        if (!pausedFromSeek)
                            updateControlButtons(false);
                    }

                    @Override
                    public void animationProgressCallback(long totalTime, long progressTime) {
                        // Shows elapsed seconds while recording and remaining seconds otherwise.
                        // With 61000 ms total and 15000 ms progress, that is 00:15 while recording
                        // and 00:46 while playing.
                        if (isRecording)
                            updateTimeText(progressTime / 1000);
                        else
                            updateTimeText((totalTime - progressTime) / 1000);
                    }
                });
                animation.animate();
            }
        });
    }

    /**
     * Stops whichever action is running when the host pauses. Playback is only paused, not
     * released, so pause() keeps its position in currentPlayingTime.
     */
    public void onActivityPause() {
        if (isRecording) {
            isRecording = false;
            stopRecording();
            stopRecordingAudio();
        }
        else if (isPlaying) {
            isPlaying = false;
            pause();
            pausePlaying();
        }
    }

    /**
     * Shows the bar full and refreshes the buttons, ends the animator, flags a recording and
     * notifies the host. Callers stop the MediaRecorder itself afterwards through
     * stopRecordingAudio.
     */
    public void stopRecording(){
        fillRecorder();
        if (animation != null && animation.valueAnimator != null)
            animation.valueAnimator.end();

        didUserRecord = true;
        makeRecorderInteractWithActivity();
    }

    /**
     * The three checks are independent; the host gets the callback that matches its activity type,
     * and any other context gets none.
     */
    private void makeRecorderInteractWithActivity() {
        if (mContext instanceof UploadActivity)
            ((UploadActivity) mContext).userInteractedWithData();
        if (mContext instanceof ProfNotificationDetailsActivity)
            ((ProfNotificationDetailsActivity) mContext).userStoppedRecordingAndFileIsReady();
        if (mContext instanceof NotificationDetailsActivity)
            ((NotificationDetailsActivity) mContext).userInteractedWithData();
    }

    /**
     * Picks icon and label in priority order: recording, then playing, then idle. When idle, a
     * nonzero position means paused or sought playback and shows stop; position 0 shows record in
     * the red color.
     */
    public void updateControlButtons(boolean showPlayButton) {
        if (isRecording){
            recordStop.setImageResource(recorderStop);
            recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recorder_text_width));
            recordText.setTextColor(getResources().getColor(recordTextColor));
            recordText.setText(mContext.getString(R.string.upload_stop));
            playPause.setImageResource(0);
        }
        else if (isPlaying){
            recordStop.setImageResource(recorderStop);
            recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recorder_text_width));
            recordText.setTextColor(getResources().getColor(recordTextColor));
            recordText.setText(mContext.getString(R.string.upload_stop));
            playPause.setImageResource(recorderPause);
        }
        else {
            //if animation is zero we can record
            if (currentPlayingTime != 0){
                recordStop.setImageResource(recorderStop);
                recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recorder_text_width));
                recordText.setTextColor(getResources().getColor(recordTextColor));
                recordText.setText(mContext.getString(R.string.upload_stop));
            }
            else {
                recordStop.setImageResource(recorderRecord);
                recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recorder_text_width));
                recordText.setTextColor(getResources().getColor(R.color.recorder_red_color));
                recordText.setText(mContext.getString(R.string.upload_record));
            }
            playPause.setImageResource(recorderPlay);
        }

        // Passing true blanks the play icon whatever the state. Otherwise, at position 0 the timer
        // shows the whole file length; the division is done on ints before ceil, so a 12500 ms
        // file shows 00:12.
        if (showPlayButton)
            playPause.setImageResource(0);
        else if (currentPlayingTime == 0 && getFileDuration() >= 0)
            updateTimeText((long) Math.ceil(getFileDuration() / 1000));
    }

    //functions from activity
    public void pauseRecorder(boolean paused){
        // pausedFromSeek keeps the buttons unchanged when the canceled animation reports its end.
        // pause() saves the animator position before the player itself is paused.
        pausedFromSeek = paused;
        pause();
        pausePlaying();
    }

    /**
     * Yes starts a new recording over the existing file; No only closes the popup.
     */
    private void showAreYouSureToCancelCurrentRecordingPopup(){
        final Popup popup = new Popup(mContext);
        popup.setPopupTitle(mContext.getString(R.string.upload_overrite_recording));
        popup.setLeftButtonText(mContext.getString(R.string.yes));
        popup.setRightButtonText(mContext.getString(R.string.no));

        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View button) {
                super.viewIsClicked(button);
                isRecording = true;
                // Clearing this makes shouldUploadVoiceToServer return true for the new recording.
                voiceIsDownloaded = false;
                startRecordingAudio();
                popup.hide();
            }
        });

        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View button) {
                super.viewIsClicked(button);
                popup.hide();
            }
        });

        popup.show();
    }

    /**
     * Used when a download is set up but no file exists yet; Yes also stops that download before
     * recording.
     */
    private void showAreYouSureToCancelCurrentRecordingPopupDisableLoad(){
        final Popup popup = new Popup(mContext);
        popup.setPopupTitle(mContext.getString(R.string.upload_overrite_recording));
        popup.setLeftButtonText(mContext.getString(R.string.yes));
        popup.setRightButtonText(mContext.getString(R.string.no));

        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View button) {
                super.viewIsClicked(button);
                isRecording = true;
                voiceIsDownloaded = false;
                // Once set, the Parse and DownloadTask callbacks return at their first line, so a
                // late completion cannot write over the new recording. Nothing in this class sets
                // it back to false, so later activate callbacks are ignored too.
                shouldStopDownload = true;
                if (audioFile != null)
                    audioFile.cancel();

                if (updateTask != null)
                    updateTask.cancel(true);

                // Hides the download progress, since the pending download no longer matters.
                donutLoader.setVisibility(View.INVISIBLE);

                startRecordingAudio();
                popup.hide();
            }
        });

        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View button) {
                super.viewIsClicked(button);
                popup.hide();
            }
        });

        popup.show();
    }

    /**
     * Shared by both controls and switched on view id. It only acts when storage and audio
     * permissions are both granted.
     */
    private DegradeAlphaTouchListener listener = new DegradeAlphaTouchListener(){
        @Override
        public void viewIsClicked(View button) {
            super.viewIsClicked(button);

            // Otherwise a permission dialog is shown, with a request code chosen by which of the
            // two permissions is already granted.
            if (PermissionUtils.checkStorageAndAudioPermissionsGranted((Activity) mContext)) {
                switch (button.getId()) {
                    case R.id.recorder_play_pause:
                        if (!isPlaying) {
                            isPlaying = true;

                            // Position 0 means nothing is paused, so playback starts from the top
                            // with a new player. A seek takes priority over a plain resume.
                            if (currentPlayingTime == 0)
                                startPlaying();
                            else if (didUserSeek) {
                                //start from last seek and animate the progress bar
                                playFromSeekedPosition();
                            } else {
                                // resumePlaying restarts the paused MediaPlayer, then resume()
                                // restarts the animator and jumps it to the saved position.
                                resumePlaying();
                                resume();
                            }
                        } else {
                            // The flag is cleared before pauseRecorder, so updateControlButtons
                            // below shows the play icon again.
                            isPlaying = false;
                            pauseRecorder(false);
                        }
                        updateControlButtons(false);
                        break;
                    case R.id.recorder_record_stop:
                        if (!isRecording) {
                            if (!isPlaying) {
                                // Idle with a nonzero position means playback was paused or
                                // sought, so this button acts as stop rather than record.
                                if (currentPlayingTime != 0)//we reached the end of the recorder
                                    stopPlayingAndFillRecorder();
                                else {
                                    //means, make sure there is no file exists and there is no existing file uploaded from
                                    //server before starting recording
                                    //maybe prof wants to edit the voice
                                    if (isFileExist())
                                        showAreYouSureToCancelCurrentRecordingPopup();
                                    else if (audioFile != null || updateTask != null)
                                        showAreYouSureToCancelCurrentRecordingPopupDisableLoad();
                                    else {
                                        // No file and no download, so recording begins without a
                                        // prompt.
                                        isRecording = true;
                                        voiceIsDownloaded = false;
                                        startRecordingAudio();
                                    }
                                }
                            } else
                                stopPlayingAndFillRecorder();
                        } else {
                            // Stop while recording: the UI and animator are settled first, then
                            // the MediaRecorder is stopped and released.
                            isRecording = false;
                            stopRecording();
                            stopRecordingAudio();

                            Log.i("","the file value is: "+getFileDuration()+" / "+(long) Math.ceil((getFileDuration())/1000));

                        }
                        break;
                }
            }
            else if (PermissionUtils.checkStoragePermissionsGranted((Activity) mContext))
                PermissionUtils.showPermissionDialog((Activity) mContext, 113);
            else if (PermissionUtils.checkAudioPermissionsGranted((Activity) mContext))
                PermissionUtils.showPermissionDialog((Activity) mContext, 112);
            else
                PermissionUtils.showPermissionDialog((Activity) mContext, 114);
        }
    };

    /**
     * Restarts the bar at width 0 and runs it for the file's length. The existing animation is
     * reused when there is one, keeping its callbacks.
     */
    public void play(){
        resetRecorder();

        if (animation == null)
            record(getFileDuration());
        else{
            animation.setDuration(getFileDuration());
            movingLayout.post(new Runnable() {
                @Override
                public void run() {
                    animation.animate();
                }
            });
        }
    }

    /**
     * Reads the animator position before canceling, so resume or playFromPhone can continue from
     * it. Clearing didUserSeek makes the next play press resume instead of seek.
     */
    public void pause(){
        didUserSeek = false;
        if (animation != null && animation.valueAnimator != null) {
            currentPlayingTime = (long) animation.valueAnimator.getCurrentPlayTime();
            animation.valueAnimator.cancel();
        }
    }

    /**
     * ValueAnimator.start begins from zero, so the saved time is applied right after it to jump
     * back to where pause() stopped.
     */
    public void resume(){
        if (animation != null && animation.valueAnimator !=  null) {
            animation.valueAnimator.start();
            animation.valueAnimator.setCurrentPlayTime(currentPlayingTime);
        }
    }

    /**
     * Width 0 shows an empty bar; the buttons are refreshed first from the current flags.
     */
    public void resetRecorder(){
        updateControlButtons(false);
        ViewGroup.LayoutParams params = movingLayout.getLayoutParams();
        params.width = 0;
        movingLayout.setLayoutParams(params);
    }

    /**
     * Width equal to the parent shows a full bar, the state after a finished recording, download
     * or playback.
     */
    public void fillRecorder(){
        updateControlButtons(false);
        ViewGroup.LayoutParams params = movingLayout.getLayoutParams();
        params.width = parentLayout.getWidth();
        movingLayout.setLayoutParams(params);
    }

    /**
     * Clears both flags before the buttons refresh in fillRecorder, so they show the idle state,
     * then releases the player.
     */
    private void stopPlayingAndFillRecorder(){
        isRecording = false;
        isPlaying = false;

        if (animation != null && animation.valueAnimator !=  null)
            animation.valueAnimator.end();

        fillRecorder();
        stopPlaying();
    }

    /**
     * Formats seconds as mm:ss by treating them as milliseconds past the epoch in UTC, so no local
     * offset is added; for example, 75 gives 01:15. Only minutes and seconds are shown, so 3661
     * gives 01:01.
     */
    private void updateTimeText(long sec){
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("mm:ss");
        df.setTimeZone(timeZone);
        String time = df.format(new Date(sec*1000));
        recordTime.setText(MyUtility.localizeDigits(time));
    }

    //----------------- Recorder -----------------//

    private void startRecordingAudio(){
        // Consumer Subject : This is the regular case, to record voice for voice calls.
        //MediaRecorder.AudioSource.VOICE_COMMUNICATION : it will record voice the same way as Application sound
        //MediaRecorder.AudioSource.MIC : This is the phone's microphone. records sound as you hear.

        mRecorder = new MediaRecorder();
        // MediaRecorder needs the source before the output format, and the format before the
        // output file, max duration and encoder; any other order throws IllegalStateException.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(audioFileName);
        mRecorder.setMaxDuration(totalDuration);

        // Samples at 22050 Hz and encodes AAC at 32000 bits per second. These must be set before
        // prepare().
        mRecorder.setAudioSamplingRate(22050);
        mRecorder.setAudioEncodingBitRate(32000);

        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // If prepare() or start() fails, this is logged, the recorder is released and the
        // controls go back to the idle state without starting the animation.
        try {
            mRecorder.prepare();
            mRecorder.start();
            // The cast requires the host to be a GeneralActivity for the device identifier.
            Log.parse("Recorder","recording started successfully ",((GeneralActivity)mContext).getDeviceIdentifier());
        }catch (IOException e) {
            Log.e("", "prepare() failed "+e.getStackTrace());
            Log.parse("Recorder","recording start exception "+e.getMessage(),((GeneralActivity)mContext).getDeviceIdentifier());
            recordingFailedToStart();
            return;
        }catch (RuntimeException e){
            Log.parse("Recorder","recording start exception "+e.getMessage(),((GeneralActivity)mContext).getDeviceIdentifier());
            recordingFailedToStart();
            return;
        }
        // The animation drives the record timer and the end-of-recording callback.
        record(totalDuration);

        // Keeps the screen on while recording; stopRecordingAudio clears it.
        MyUtility.keepScreenOn((Activity) mContext);
    }

    /**
     * Only reached after a new MediaRecorder was created, so mRecorder is non-null. The controls
     * go back to the idle icons.
     */
    private void recordingFailedToStart(){
        mRecorder.release();
        mRecorder = null;
        isRecording = false;
        updateControlButtons(false);
    }

    /**
     * Acts only during playback. It switches the route away from the speaker, pauses, and rebuilds
     * the player on the voice-call route from the current bar position.
     */
    public void setPhoneCallMode(){
        if (mPlayer != null && isPlaying){
            ((GeneralActivity)mContext).setSpeakerPhoneForMedia(false);
            pauseRecorder(false);
            playFromPhone(true);
        }
    }

    /**
     * The reverse of setPhoneCallMode: it restores the speaker and rebuilds the player on the
     * media route.
     */
    public void setNormalMode(){
        if (mPlayer != null && isPlaying) {
            ((GeneralActivity)mContext).setSpeakerPhoneForMedia(true);
            pauseRecorder(false);
            playFromPhone(false);
        }
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when it has too little data. The file is then
     * deleted, but didUserRecord stays true. release runs on both paths, and the screen-on flag is
     * cleared even when no recorder was active.
     */
    private void stopRecordingAudio(){
        if (mRecorder != null) {
            didUserRecord = true;
            try {
                mRecorder.stop();
                Log.parse("Recorder", "recording stopped successful ",((GeneralActivity)mContext).getDeviceIdentifier());
            }catch (RuntimeException e){
                Log.parse("Recorder","recording stopped exception "+e.getMessage(),((GeneralActivity)mContext).getDeviceIdentifier());
                deleteFileIfExists();
            }
            mRecorder.release();
            mRecorder = null;
        }
        MyUtility.clearKeepScreenOn((Activity) mContext);
    }

    //----------------- Player -----------------//

    private void startPlaying() {
        // Drops any earlier player, so only one MediaPlayer holds the file.
        resetMediaPlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(audioFileName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
                mPlayer.setAudioAttributes(audioAttributes);
            } else {
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // prepare() is synchronous, so the player is ready on the next lines. The completion
            // listener is attached before start.
            mPlayer.prepare();
            if (completionListener != null)
                mPlayer.setOnCompletionListener(completionListener);
            // play() starts the bar animation just before the audio begins.
            play();
            mPlayer.start();
            if (mPlayer.isPlaying())
                Log.parse("Player","Playing is success ","");
            else
                Log.parse("Player","Playing is failure ","");
        } catch (IOException e) {
            Log.parse("Player","failed to prepare or start "+e.getCause()+" "+e.getMessage(),"");
            Log.e("", "prepare() failed " + e.getCause() + " " + e.getMessage());
        }
        MyUtility.keepScreenOn((Activity) mContext);
    }

    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        MyUtility.clearKeepScreenOn((Activity) mContext);
    }

    /**
     * The player is kept, so resumePlaying can start it again. Only stopPlaying, playingFinished
     * and resetMediaPlayer release it.
     */
    private void pausePlaying(){
        if (mPlayer != null)
            mPlayer.pause();
        MyUtility.clearKeepScreenOn((Activity) mContext);
    }

    private void resumePlaying(){
        if (mPlayer != null)
            mPlayer.start();
        MyUtility.keepScreenOn((Activity) mContext);
    }

    /**
     * Creates a playback animation only when none exists. If record() ran earlier, its animation,
     * with its own callbacks, is reused instead.
     */
    public void initializeAnimation(){
        if (animation == null) {
            animation = new RecorderAnimation(movingLayout, 0, getFileDuration(), parentLayout.getWidth(), new AnimationEndedInterface() {
                @Override
                public void animationEnded(int totalTime, boolean canceled) {
                    Log.i("", "the animation in player is: " + canceled);
                    // Running to the end rewinds to position 0; a cancel from pause() keeps the
                    // saved position.
                    if (!canceled) {
                        currentPlayingTime = 0;
                        pausedFromSeek = false;
                    }
                    didUserSeek = false;
                    isPlaying = false;

                    if (!pausedFromSeek)
                        updateControlButtons(false);
                }

                @Override
                public void animationProgressCallback(long totalTime, long progressTime) {
                    // Playback always counts down the remaining seconds.
                    updateTimeText((totalTime - progressTime) / 1000);
                }
            });
        }
    }

    /**
     * Reuses a paused player if one exists; otherwise it opens and prepares the file. It then
     * shortens the animation to the remaining length, seeks to currentPlayingTime and plays the
     * rest.
     */
    private void playFromSeekedPosition(){
        Log.parse("Player","Starting to play from seeked position ","");
        isPlaying = true;
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(audioFileName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build();
                    mPlayer.setAudioAttributes(audioAttributes);
                } else {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                mPlayer.prepare();
            } catch (IOException e) {
                playingFinished();//if the folder has a file not exists, prepare will raise an exception
                Log.parse("Player","failed to prepare or start seeked position "+e.getCause()+" "+e.getMessage(),"");
                Log.e("", "prepare() failed " + e.getStackTrace());
                return;
            }
        }

        initializeAnimation();
        if (completionListener != null)
            mPlayer.setOnCompletionListener(completionListener);

        //make the duration of the animation as much as the remaining duration
        animation.setDuration((int) (getFileDuration() - currentPlayingTime));

        // With a 40000 ms file sought to 10000 ms, the animation runs 30000 ms. It is posted so it
        // starts on the UI thread after any pending layout.
        movingLayout.post(new Runnable() {
            @Override
            public void run() {
                animation.animate();
            }
        });

        try {
            // seekTo comes before start, so audio begins at the chosen point. An
            // IllegalArgumentException ends playback through playingFinished.
            mPlayer.seekTo((int) currentPlayingTime);
            mPlayer.start();
        }catch (IllegalArgumentException ex){
            playingFinished();
        }

        MyUtility.keepScreenOn((Activity) mContext);
    }

    /**
     * reset before release returns the player to its idle state before its resources are freed.
     */
    private void resetMediaPlayer(){
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void playFromPhone(boolean fromPhone){
        // Position comes from the bar, not the player. Example: a bar 300 px wide of 600 px with a
        // 40000 ms file gives 20000 ms.
        long currentTime = (long) (((float)movingLayout.getWidth() / parentLayout.getWidth()) * getFileDuration());
        isPlaying = true;
        resetMediaPlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(audioFileName);
            if (fromPhone) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .build();
                    mPlayer.setAudioAttributes(audioAttributes);
                } else {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);//this will play through ear phone as in a call
                }
            }else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build();
                    mPlayer.setAudioAttributes(audioAttributes);
                } else {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
            }
            mPlayer.prepare();
        } catch (IOException e) {
            playingFinished();
            Log.e("", "prepare() failed " + e.getStackTrace());
            return;
        }

        // Restarts the animator from the currentPlayingTime that pauseRecorder saved just before
        // this call.
        resume();

        try {
            mPlayer.seekTo((int) currentTime);
            mPlayer.start();
        }catch (IllegalArgumentException ex){
            playingFinished();
        }
        MyUtility.keepScreenOn((Activity) mContext);
        updateControlButtons(false);
    }

    /**
     * Callers treat the result as milliseconds. It is read from the file on each call, so it
     * changes as soon as a recording or download rewrites the file.
     */
    public int getFileDuration() {
        return AudioUtils.getFileDuration(audioFileName);
    }

    /**
     * The default completion handler and the error fallback. It shows the bar full, ends the
     * animator, releases the player and rewinds to position 0, so the next play press starts
     * fresh.
     */
    public void playingFinished(){
        MyUtility.clearKeepScreenOn((Activity) mContext);
        fillRecorder();
        if (animation != null && animation.valueAnimator !=  null)
            animation.valueAnimator.end();

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        currentPlayingTime = 0;
        isPlaying = false;
    }


    /**
     * True for a fresh recording; false when the current file came from a download that has not
     * been replaced since.
     */
    public boolean shouldUploadVoiceToServer(){
        return !voiceIsDownloaded;
    }

    boolean voiceIsDownloaded = false;
    /**
     * Set only when the user agrees to overwrite during a pending download; it silences all
     * download callbacks from then on.
     */
    private boolean shouldStopDownload = false;
    /**
     * Only a non-null Parse file starts a download. It runs in the background and shows progress
     * on the donut. On success the widget acts as if the user had recorded: the timer shows the
     * length, play is enabled, the bar is full and the host is notified. A failure hides the
     * loader and is logged.
     */
    public void activate(ParseFile audioF, final String audioUrl){
        this.audioFile = audioF;
        if (audioFile != null) {
            //download voice file
            donutLoader.setVisibility(VISIBLE);
            audioFile.getDataInBackground(new GetDataCallback() {
                public void done(byte[] data, ParseException e) {
                    if (shouldStopDownload)
                        return;
                    if (e == null) {
                        // finished loading
                        try {
                            donutLoader.setVisibility(GONE);
                            // The bytes go to audioFileName, the same path recording and playback
                            // use, before any flag marks the voice as ready.
                            Player.writeFile(data, audioFileName);
                            recordTime.setVisibility(VISIBLE);
                            voiceIsDownloaded = true;
                            didUserRecord = true;
                            updateTimeText(getFileDuration() / 1000);
                            updateControlButtons(false);
                            playPause.setOnTouchListener(listener);
                            fillRecorder();

                            makeRecorderInteractWithActivity();
                        } catch (IOException iox) {
                            iox.printStackTrace();
                        }
                    } else {
                        donutLoader.setVisibility(GONE);
                        Log.e("", "download failed " + e.getMessage());
                    }
                }
            }, new ProgressCallback() {

                public void done(Integer percentDone) {
                    if (shouldStopDownload)
                        return;
                    donutLoader.setProgress(percentDone);
                }
            });
        }
    }

    /**
     * A null or empty URL does nothing. Otherwise any earlier task is canceled and a DownloadTask
     * fetches into audioFileName. A 200 response runs the same ready steps as the Parse path; a
     * 404 falls back to the Parse file when one is given; other codes change nothing here.
     */
    public void activate(String s3Url, final ParseFile audioF){
        if (s3Url != null && s3Url.length() > 0) {
            donutLoader.setVisibility(VISIBLE);
            donutLoader.setProgress(0);
            if (updateTask != null) {
                // Both the task's own cancel flag and AsyncTask.cancel with interrupt are set, so
                // the old task stops before the new one writes the same file.
                updateTask.setCancelTask(true);//we want to cancel the task now
                updateTask.cancel(true);
            }
            updateTask = new DownloadTask(mContext, audioFileName);
            updateTask.setListener(new AsyncTaskMethodsListener() {
                @Override
                public void taskPreExecute() {
                    if (shouldStopDownload)
                        return;
                    donutLoader.setProgress(0);
                }

                @Override
                public void taskPostExecute(int responseCode) {
                    if (shouldStopDownload)
                        return;
                    if (responseCode == 200) {
                        donutLoader.setVisibility(INVISIBLE);
                        recordTime.setVisibility(VISIBLE);
                        updateTimeText(getFileDuration() / 1000);
                        didUserRecord = true;
                        voiceIsDownloaded = true;
                        recordTime.setVisibility(VISIBLE);
                        updateTimeText(getFileDuration() / 1000);
                        updateControlButtons(false);
                        playPause.setOnTouchListener(listener);
                        fillRecorder();

                        makeRecorderInteractWithActivity();
                    }
                    else if (responseCode == 404){
                        //try download from parse
                        if (audioF != null)
                            activate(audioF, null);
                    }
                }

                @Override
                public void onProgressUpdate(int progress) {
                    if (shouldStopDownload)
                        return;
                    donutLoader.setProgress(progress);
                }
            });
            // THREAD_POOL_EXECUTOR runs it alongside other AsyncTasks instead of queueing it on
            // the serial default executor.
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s3Url);
        }

    }

}
