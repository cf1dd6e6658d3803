/*
 * Records microphone audio in numbered segments, merges them into one m4a file, and plays that
 * file back, with the width of an inner bar and a mm:ss label showing progress. Each recording
 * start writes a new segment, and each stop appends it to fileList and re-merges the whole list
 * into audioFileName. A RecorderAnimation drives the bar both while recording and while playing,
 * and its callbacks share the flags isRecording, isPlaying, didUserSeek, pausedFromSeek and
 * currentPlayingTime with the click and swipe handlers. Earlier audio can be loaded from a local
 * copy, a ParseFile or a URL, and loading it marks the voice as downloaded. The host context must
 * be an Activity, because clicks and screen-on calls cast it to one.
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
import com.lanlelor.android.raw.RecorderWithPauseSwipeListener;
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
import com.parse.ParseUser;
import com.parse.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RecorderWithPause extends LinearLayout {

    public static String initFileNameSuffix = "_initial.m4a";

    private ViewGroup parentLayout;
    private ViewGroup movingLayout;
    private TextView recordText, recordTime;
    private ImageView recordStop, playPause;

    private RecorderAnimation animation;

    /**
     * Length limit in milliseconds (60 seconds by default). It caps each segment through
     * setMaxDuration and is the denominator when the bar width is scaled from the file length.
     */
    private int totalDuration = 60 * 1000;
    private boolean isRecording = false;
    private boolean isPlaying = false;
    /**
     * True once audio exists, whether recorded or loaded. startRecordingAudio reads it to choose
     * between a fresh animation and resuming the current one.
     */
    private boolean didUserRecord = false;
    /**
     * Set when setOldRecording copied an existing file in, so the next recording starts its
     * animation at that file's fraction of totalDuration. It is cleared once that happens.
     */
    private boolean hasOldFile = false;
    /**
     * Set by a swipe release. It makes the play button start from currentPlayingTime with
     * playFromSeekedPosition instead of resuming the paused player.
     */
    private boolean didUserSeek = false;
    /**
     * While true, animationEnded leaves the buttons alone, so a pause caused by seeking does not
     * flip the controls to the idle state.
     */
    private boolean pausedFromSeek = false;
    /**
     * Records which kind of pause happened last. A recording pause does not overwrite
     * currentPlayingTime.
     */
    private boolean pausedRecording = false;
    /**
     * Playback position in milliseconds. The value 0 means not started or finished, and the click
     * handler uses it to choose between startPlaying and resuming.
     */
    private long currentPlayingTime = 0;

    /**
     * Path of the merged output file. Segment paths come from it by removing ".m4a" and appending
     * the counter: ".../rec.m4a" gives ".../rec1.m4a", ".../rec2.m4a" and so on.
     */
    public String audioDirectoryPath, audioFileName = "/sdcard/recorder.m4a", audioFileNameTemp = "";

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    /**
     * Drawable resource ids for the button icons and color resource ids for the texts and the bar.
     * An icon id of 0 leaves the ImageView without an image until initialize supplies real ids.
     */
    private int recorderPlay = 0, recorderPause = 0, recorderRecord = 0, recorderStop = 0, backColor = android.R.color.white, recordTextColor = android.R.color.white, timeTextColor = android.R.color.white;

    private Context mContext;
    /**
     * Attached to every new MediaPlayer. By default it calls playingFinished, and
     * setCompletionListener can replace it.
     */
    private MediaPlayer.OnCompletionListener completionListener;

    private ProgressBar loader;
    private DonutProgress donutLoader;

    /**
     * Non-null after activate(ParseFile, ...) has been called with a file. Together with
     * updateTask, it makes the record button ask for confirmation instead of recording directly.
     */
    private ParseFile audioFile;
    private DownloadTask updateTask;

    /**
     * mContext is assigned before initFromXml because inflation, string lookups and activity casts
     * all read it.
     */
    public RecorderWithPause(Context context) {
        super(context);
        mContext = context;
        initFromXml();
    }

    public RecorderWithPause(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initFromXml();
    }

    /**
     * Only swaps the context used for strings, activity casts and host callbacks. The views are
     * not inflated again.
     */
    public void setmContext(Context context) {
        mContext = context;
    }

    /**
     * Returns false only when the host is a GeneralActivity and its static callInProgress flag is
     * set. Any other context always passes.
     */
    private boolean validateMicAvailability() {
        if (mContext instanceof GeneralActivity) {
            if (GeneralActivity.callInProgress)
                return false;
        }
        return true;
    }

    /**
     * The color arguments are resource ids resolved through getResources, not color ints. The
     * donut loader is always set to white whatever is passed. recordTextColor is only stored here
     * and takes effect on the next updateControlButtons call.
     */
    public void initialize(int totalDuration, int recorderPlay, int recorderPause, int recorderRecord, int recorderStop, int backColor, int recordTextColor, int timeTextColor) {
        // initialize duration and colors for stuff
        this.totalDuration = totalDuration;

        this.recorderPlay = recorderPlay;
        this.recorderPause = recorderPause;
        this.recorderRecord = recorderRecord;
        this.recorderStop = recorderStop;

        this.backColor = backColor;
        movingLayout.setBackgroundColor(getResources().getColor(backColor));

        donutLoader.setFinishedStrokeColor(ContextCompat.getColor(mContext, android.R.color.white));
        donutLoader.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));


        this.recordTextColor = recordTextColor;

        this.timeTextColor = timeTextColor;
        recordTime.setTextColor(getResources().getColor(timeTextColor));
    }

    public void setAudioFileName(String audioFileName, String projectId) {
        ContextWrapper cw = new ContextWrapper(MyUtility.appContext);

        // Example: projectId "p1" and name "a.m4a" give <app audio dir>/p1/a.m4a.
        this.audioFileName = cw.getDir(Constants.AUDIO, Context.MODE_PRIVATE).getPath() + "/" + projectId + "/" + audioFileName;
        audioDirectoryPath = cw.getDir(Constants.AUDIO, Context.MODE_PRIVATE).getPath() + "/" + projectId + "/";
        // Creates the per-project folder now, so the recorder and the merge step can write into it
        // later.
        new File(audioDirectoryPath).mkdirs();
    }

    /**
     * Does nothing when audioFileName is missing. Otherwise the file is copied to
     * "<base>_copy.m4a" and that copy becomes the first entry of fileList, so later segments merge
     * after the old audio and continue it. Example: a 30000 ms file with totalDuration 60000 fills
     * half the bar and shows 00:30.
     */
    public void setOldRecording() {
        if (isFileExist()) {
            AudioUtils.copy(new File(audioFileName), new File(audioFileName.replace(".m4a", "") + "_copy.m4a"));
            fileList.add(audioFileName.replace(".m4a", "") + "_copy.m4a");
            recordTime.setVisibility(VISIBLE);
            didUserRecord = true;
            hasOldFile = true;
            updateTimeText(getFileDuration() / 1000);
            updateControlButtons(false);
            playPause.setOnClickListener(listener);

            setRecorderFilledWidth(getFileDuration() / (float)totalDuration);
        }
    }

    public void setRecorderFilledWidth(final float percentage) {
        // Posted so the parent has been laid out and getWidth is not 0. percentage is a fraction
        // where 1 means the full parent width.
        parentLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = movingLayout.getLayoutParams();
                params.width = (int) (parentLayout.getWidth() * percentage);
                movingLayout.setLayoutParams(params);
            }
        });
    }

    /**
     * Sets the default path under an "audio_record" folder, inflates the layout, wires the swipe
     * seeking and buttons, and starts in the empty state with no play icon.
     */
    public void initFromXml() {
        ContextWrapper cw = new ContextWrapper(MyUtility.appContext);

        // Default recording location
        audioFileName = cw.getDir(Constants.AUDIO, Context.MODE_PRIVATE).getPath() + "/audio_record/" + Constants.RECORDED_AUDIO_FILE_NAME;
        audioDirectoryPath = cw.getDir(Constants.AUDIO, Context.MODE_PRIVATE).getPath() + "/audio_record/";

        new File(audioDirectoryPath).mkdirs();


        inflate(mContext, R.layout.widget_recorder, this);

        parentLayout = findViewById(R.id.recorder_main_layout);
        parentLayout.setOnTouchListener(new RecorderWithPauseSwipeListener(this) {

            @Override
            public void scrollingReleased(float percentage, boolean restart) {
                // Turns the swipe fraction into milliseconds, and the label shows the time left.
                // Example: a 40000 ms file at 0.25 gives a position of 10000 and a label of 00:30.
                currentPlayingTime = (long)(getFileDuration() * percentage);
                updateTimeText((getFileDuration() - currentPlayingTime) / 1000);
                didUserSeek = true;
                if (restart) {

                    // restart means playback was running before the swipe, so it continues at once
                    // from the new position.
                    playFromSeekedPosition();
                }
                Log.i("", "the percentage is; " + percentage + " / " + currentPlayingTime);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return super.onTouch(v, event);
            }
        });

        movingLayout = findViewById(R.id.recorder_moving_layout);

        recordText = findViewById(R.id.recorder_record_text);
        recordTime = findViewById(R.id.recorder_time);

        recordStop = findViewById(R.id.recorder_record_stop);
        // Only the record/stop button is wired here. The play button gets the listener once there
        // is audio, either from a recording animation, an old file or a download.
        recordStop.setOnClickListener(listener);

        playPause = findViewById(R.id.recorder_play_pause);
        playPause.setImageResource(0);

        loader = findViewById(R.id.player_loader);
        loader.setVisibility(GONE);

        donutLoader = findViewById(R.id.loader_donut_progress);
        donutLoader.setVisibility(GONE);



        // Passing true blanks the play icon, since nothing exists to play yet.
        updateControlButtons(true);

        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playingFinished();
            }
        };
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void deleteFileIfExists() {
        // Deletes every file directly inside the audio folder, not only audioFileName. That
        // includes earlier segments, the "_copy" file and downloaded audio.
        File file = new File(audioDirectoryPath); //will be folder
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                new File(file, children[i]).delete();
            }
        }
    }
    public boolean isFileExist() {
        File file = new File(audioFileName);
        return file.exists();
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
     * Zeroes the bar first so the animation starts from a known width.
     */
    public void record(int duration, float startingPointPercentage) {
        resetRecorder();
        initAnimation(duration, startingPointPercentage);
    }

    private void initAnimation(final int duration, final float startingPointPercentage) {
        Log.parse("Recorder Prof", "Recorder starting animation with duration: " + duration, "");

        ViewGroup.LayoutParams params = movingLayout.getLayoutParams();
        // The width is set at once to the starting fraction. The animation itself is built in a
        // posted runnable, after layout has given the parent a real width.
        params.width = (int)(parentLayout.getWidth() * startingPointPercentage);
        movingLayout.setLayoutParams(params);
        movingLayout.post(new Runnable() {
            @Override
            public void run() {
                // if anim is moving mean this is recording phase
                // so user can pause and play
                playPause.setOnClickListener(listener);
                // Runs one second longer than the requested duration. While recording, the same
                // animation is later resumed and positioned by resume(true).
                animation = new RecorderAnimation(movingLayout, 0, duration + 1000, parentLayout.getWidth(), new AnimationEndedInterface() {
                    @Override
                    public void animationEnded(int v, boolean canceled) {
                        Log.parse("Recorder Prof", "Recorder animation ended " + canceled, "");
                        isRecording = false;
                        isPlaying = false;
                        didUserSeek = false;

                        // When the animation was not canceled, the recorder is stopped and merged
                        // here, and playback position is cleared.
                        if (!canceled) {
                            stopRecordingAudio();
                            currentPlayingTime = 0;
                            pausedFromSeek = false;

                            makeRecorderInteractWithActivity();
                        }

                        if (!pausedFromSeek)
                            updateControlButtons(false);
                    }

                    @Override
                    public void animationProgressCallback(long totalDuration, long millisToFinish) {
                        Log.i("", "the recorder progress: " + totalDuration + " " + millisToFinish);
                        // While recording the label counts down the remaining time. During
                        // playback it counts up the elapsed time.
                        if (isRecording)
                            updateTimeText(millisToFinish/1000);
                        else
                            updateTimeText((totalDuration - millisToFinish)/1000);
                    }
                });

                animation.animate();

                // When continuing an old recording, the animator jumps to the existing file's
                // length so the bar and the countdown pick up where that audio ends.
                if (startingPointPercentage > 0) {
                    animation.valueAnimator.setCurrentPlayTime(getFileDuration());
                }
            }
        });
    }

    /**
     * A running recording is stopped and merged rather than paused, so it can later continue as a
     * new segment. Playback is only paused, and pause(false) saves its position first.
     */
    public void onActivityPause() {
        if (isRecording) {
            isRecording = false;
            pause(true);
            stopRecordingAudio();

            updateControlButtons(false);

        } else if (isPlaying) {
            isPlaying = false;
            pause(false);
            pausePlaying();
        }
    }

    public void stopRecording() {
        // Fills the bar, ends the animator, marks that audio exists and notifies the host.
        fillRecorder();
        if (animation != null && animation.valueAnimator != null) {
            animation.valueAnimator.end();
        }
        didUserRecord = true;
        makeRecorderInteractWithActivity();
    }

    /**
     * Calls back whichever of the three known activity types hosts the widget. Any other context
     * is not notified.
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
     * Recording and playing both show the stop icon and text; playing also shows the pause icon.
     * The idle state shows the record icon with red text and the play icon.
     */
    public void updateControlButtons(boolean togglePlayPause) {
        if (isRecording) {
            recordStop.setImageResource(recorderStop);
            recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recorder_text_width));
            recordText.setTextColor(getResources().getColor(recordTextColor));
            recordText.setText(mContext.getString(R.string.upload_stop));
            playPause.setImageResource(0);

        } else if (isPlaying) {
            recordStop.setImageResource(recorderStop);
            recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recorder_text_width));
            recordText.setTextColor(getResources().getColor(recordTextColor));
            recordText.setText(mContext.getString(R.string.upload_stop));
            playPause.setImageResource(recorderPause);

        } else {
            recordStop.setImageResource(recorderRecord);
            recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recorder_text_width));
            recordText.setTextColor(getResources().getColor(R.color.recorder_red_color));
            recordText.setText(mContext.getString(R.string.upload_record));
            playPause.setImageResource(recorderPlay);
        }

        // true blanks the play button. false refreshes the label to the full file length, but only
        // when no playback position is pending.
        if (togglePlayPause)
            playPause.setImageResource(0);
        else {
            // set time text if is not playing or recording
            if (currentPlayingTime == 0 && getFileDuration() >= 0) {

                updateTimeText((long)Math.ceil(getFileDuration() / 1000));
            }
        }
    }

    public void pausePlayer(boolean pausedFromSeek) {
        // Stored before pause runs, so the animationEnded callback triggered by canceling the
        // animator sees the flag.
        this.pausedFromSeek = pausedFromSeek;
        pause(false);
        pausePlaying();
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Storage and audio permissions are checked first, then whether a call holds the mic.
            // Only then does the click act.
            if (PermissionUtils.checkStorageAndAudioPermissionsGranted((Activity)mContext)) {
                if (!validateMicAvailability()) {
                    showMicIsBusy();
                    return;
                }

                switch (v.getId()) {
                    case R.id.recorder_record_stop:

                        Log.parse("Recorder Prof", "Prof hit on record", "");
                        if (!isRecording) {
                            Log.parse("Recorder Prof", "Prof hit on record to record", "");

                            if (!isPlaying) {
                                Log.parse("Recorder Prof", "Prof hit on record and not playing", "");

                                // A non-zero position while neither playing nor recording means
                                // playback is paused partway. Pressing record then stops playback
                                // and fills the bar instead of recording.
                                if (currentPlayingTime != 0) {
                                    Log.parse("Recorder Prof", "Prof hit on record current playing time != 0", "");
                                    stopPlayingAndFillRecorder();

                                } else {
                                    Log.parse("Recorder Prof", "Prof hit on record current playing time == 0 and file exists = " + isFileExist(), "");
                                    // if the file exists show replace popup
                                    if (isFileExist()) {
                                        // A full-length file can only be overwritten. A shorter
                                        // one can be continued or restarted, unless it is a
                                        // downloaded voice that has not been re-recorded, which
                                        // also only allows overwriting.
                                        if (getFileDuration() >= totalDuration) {
                                            showAreYouSureToCancelCurrentRecordingPopup();
                                        } else {
                                            if (voiceIsDownloadedRecordFirstTime)
                                                showAreYouSureToCancelCurrentRecordingPopup();
                                            else
                                                showDoYouWantToContinueRecordingOrStartOver();
                                        }
                                    } else {
                                        // With no file on disk, recording starts at once only when
                                        // no remote load was begun. Otherwise the user is asked
                                        // before that download is abandoned.
                                        if (audioFile == null && updateTask == null) {
                                            Log.parse("Recorder Prof", "Prof hit on record and starting to record", "");
                                            isRecording = true;
                                            voiceIsDownloaded = false;
                                            startRecordingAudio();
                                        }
                                        else {
                                            showAreYouSureToCancelCurrentRecordingPopupDisableLoad();
                                        }
                                    }
                                }
                            } else {
                                Log.parse("Recorder Prof", "Prof hit on record and playing", "");
                                stopPlayingAndFillRecorder();
                            }
                        } else {
                            Log.parse("Recorder Prof", "Prof hit on record to stop", "");
                            isRecording = false;
                            // pause(true) cancels the animator without saving a playback position.
                            // The segment is then finalized and merged, and the buttons return to
                            // the idle state.
                            pause(true);
                            stopRecordingAudio();
                            updateControlButtons(false);

                            Log.i("","the file value is: " + getFileDuration() + " / " + (long)Math.ceil(getFileDuration() / 1000));
                        }
                        break;

                    case R.id.recorder_play_pause:
                        Log.parse("Recorder Prof", "Prof hit on play pause", "");

                        if (!isPlaying) {
                            isPlaying = true;

                            // Position 0 starts a fresh player. A swipe seek rebuilds the player
                            // at the new position. Anything else resumes both the paused player
                            // and the animator.
                            if (currentPlayingTime == 0) {
                                startPlaying();
                            } else {
                                if (didUserSeek) {

                                    playFromSeekedPosition();
                                } else {

                                    resumePlaying();
                                    resume(false);
                                }
                            }
                        } else {
                            isPlaying = false;

                            pausePlayer(false);
                        }

                        updateControlButtons(false);
                        break;
                }

            } else {
                // Opens the permission dialog with a request code chosen by which permission check
                // passes.
                if (PermissionUtils.checkStoragePermissionsGranted((Activity)mContext)) {
                    PermissionUtils.showPermissionDialog((Activity)mContext, 113);
                } else if (PermissionUtils.checkAudioPermissionsGranted((Activity)mContext)) {
                    PermissionUtils.showPermissionDialog((Activity)mContext, 112);
                } else {
                    PermissionUtils.showPermissionDialog((Activity)mContext, 114);
                }
            }
        }
    };

    /**
     * Ordered segment paths that are merged into audioFileName after every successful stop.
     */
    private List<String> fileList = new ArrayList<>();
    /**
     * Incremented before each recording start, so the first segment is numbered 1.
     */
    private int fileCount = 0;

    /**
     * True while the current audio came from the server, and shouldUploadVoiceToServer reports the
     * opposite. Package-private, so other classes in the package can read or set it.
     */
    boolean voiceIsDownloaded = false;
    /**
     * While true, pressing record offers only to overwrite, not to continue the downloaded audio.
     */
    private boolean voiceIsDownloadedRecordFirstTime = false;
    /**
     * Once set, every download callback returns early. No code in this class sets it back to
     * false.
     */
    private boolean shouldStopDownload = false;

    /**
     * Left button restarts from nothing. Right button records a new segment that is appended to
     * the existing audio.
     */
    private void showDoYouWantToContinueRecordingOrStartOver() {
        final Popup popup = new Popup(mContext);
        popup.setPopupTitle(mContext.getString(R.string.recorder_stop_or_continue));
        popup.setLeftButtonText(mContext.getString(R.string.repeat));
        popup.setRightButtonText(mContext.getString(R.string.recorder_continue));



        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                resetAndStartRecordingFromBegining();
                popup.hide();
            }
        });

        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.hide();

                // start recording
                isRecording = true;
                startRecordingAudio();
            }
        });

        popup.show();
    }

    /**
     * Clears every state flag, deletes all files in the audio folder and restarts segment
     * numbering. With didUserRecord false, startRecordingAudio then builds a fresh animation
     * starting at 0.
     */
    private void resetAndStartRecordingFromBegining() {
        isPlaying = false;
        didUserSeek = false;
        currentPlayingTime = 0;
        pausedFromSeek = false;
        didUserRecord = false;
        pausedRecording = false;

        deleteFileIfExists();

        hasOldFile = false;

        fileCount = 0;
        fileList.clear();

        isRecording = true;
        startRecordingAudio();
    }

    private void showAreYouSureToCancelCurrentRecordingPopup() {
        final Popup popup = new Popup(mContext);
        popup.setPopupTitle(mContext.getString(R.string.upload_overrite_recording));
        popup.setLeftButtonText(mContext.getString(R.string.yes));
        popup.setRightButtonText(mContext.getString(R.string.no));



        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                // override current recording
                // start recording from the beginning
                voiceIsDownloaded = false;
                voiceIsDownloadedRecordFirstTime = false;
                resetAndStartRecordingFromBegining();
                popup.hide();
            }
        });

        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.hide();
            }
        });

        popup.show();
    }

    /**
     * Also shown when the MediaRecorder fails to prepare or start, not only during calls.
     */
    private void showMicIsBusy() {
        final Popup popup = new Popup(mContext);
        popup.setPopupTitle(mContext.getString(R.string.option_not_available));
        popup.setRightButtonText(mContext.getString(R.string.ok));


        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.hide();
            }
        });

        popup.show();
    }

    /**
     * Resets the bar and runs the animation over the file's length. With no animation yet, it goes
     * through record(), which builds the recording-style animation and callbacks.
     */
    public void play() {
        resetRecorder();
        if (animation == null) {
            record(getFileDuration(), 0);
        } else {
            animation.setDuration(getFileDuration());
            movingLayout.post(new Runnable() {
                @Override
                public void run() {
                    animation.animate();
                }
            });
        }
    }

    public void initializeAnimation() {
        // An animation that already exists, for example from recording, is kept along with its
        // callbacks. Only a missing one is created with playback callbacks.
        if (animation == null)
            animation = new RecorderAnimation(movingLayout, 0, getFileDuration(), parentLayout.getWidth(), new AnimationEndedInterface() {
                @Override
                public void animationEnded(int v, boolean canceled) {
                    Log.i("","the animation in player is: " + canceled);
                    // Only a natural end clears the position. A cancel from pausing keeps
                    // currentPlayingTime for resuming.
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
                public void animationProgressCallback(long totalDuration, long millisToFinish) {
                    updateTimeText((totalDuration - millisToFinish)/1000);
                }
            });
    }

    /**
     * For playback, the animator's play time is saved as the resume position before canceling. For
     * recording it is not, because resume(true) repositions from the merged file's length.
     */
    public void pause(boolean recording) {
        didUserSeek = false;
        pausedRecording = recording;
        if (animation != null && animation.valueAnimator != null) {

            if (!pausedRecording)
                this.currentPlayingTime = animation.valueAnimator.getCurrentPlayTime();
            animation.valueAnimator.cancel();
        }
    }

    public void resume(boolean pausedRecording) {
        updateControlButtons(false);
        if (animation != null && animation.valueAnimator != null) {

            // Playback restarts the animator and jumps to the saved position.
            if (!pausedRecording) {
                animation.valueAnimator.start();
                animation.valueAnimator.setCurrentPlayTime(this.currentPlayingTime);
            } else {
                // Recording stretches the animation to the full limit and places it at the merged
                // file's length. If the animator had already finished, a new run is started after
                // layout.
                animation.setDuration(totalDuration + 1000);
                if (animation.didFinish()) {
                    resetRecorder();
                    movingLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            animation.animate();
                            animation.valueAnimator.setCurrentPlayTime((long) getFileDuration());
                        }
                    });
                } else {
                    animation.valueAnimator.start();
                    animation.valueAnimator.setCurrentPlayTime((long) getFileDuration());
                }
            }
        }
    }

    public void resetRecorder() {
        updateControlButtons(false);
        ViewGroup.LayoutParams params = movingLayout.getLayoutParams();
        params.width = 0;
        movingLayout.setLayoutParams(params);
    }

    public void fillRecorder() {
        updateControlButtons(false);
        ViewGroup.LayoutParams params = movingLayout.getLayoutParams();
        params.width = parentLayout.getWidth();
        movingLayout.setLayoutParams(params);
    }

    /**
     * Clears both activity flags, ends the animation, fills the bar and releases the player, so
     * the next play starts a new MediaPlayer.
     */
    private void stopPlayingAndFillRecorder() {
        isRecording = false;
        isPlaying = false;
        if (animation != null && animation.valueAnimator != null) {
            animation.valueAnimator.end();
        }
        fillRecorder();
        stopPlaying();
    }

    private void updateTimeText(long timeInSeconds){
        // The formatter uses UTC so that a Date built from the seconds is not shifted by the local
        // offset. Example: 75 gives "01:15". Only minutes and seconds are shown, so 3725 gives
        // "02:05".
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", com.lanlelor.android.utils.MyUtility.getLocaleFor(com.lanlelor.android.utils.MyUtility.getCurrentLanguageId()));
        timeFormat.setTimeZone(tz);
        String time =  timeFormat.format(new Date(timeInSeconds * 1000));

        if (!time.equals(recordTime.getText().toString()))
            Log.parse("Recorder Prof", "animation progress the time is: " + time, ParseUser.getCurrentUser().getObjectId());

        // The digits are localized after comparing, so the comparison above uses the text as
        // displayed.
        recordTime.setText(MyUtility.localizeDigits(time));
    }

    /* ------------------------------------------- record and stop */

    private void startRecordingAudio() {
        // Each call writes a new numbered segment. setMaxDuration limits this one segment to
        // totalDuration, not the total of all segments. Encoding is AAC in an MPEG-4 container at
        // 22050 Hz and 32 kbps.
        Log.parse("Recorder Prof", "Recorder is preparing to record", "");
        fileCount++;
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(audioFileName.replace(".m4a", "") + fileCount + ".m4a");
        mRecorder.setMaxDuration(totalDuration);
        mRecorder.setAudioSamplingRate(22050);
        mRecorder.setAudioEncodingBitRate(32000);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        boolean started = false;
        try {
            mRecorder.prepare();
            mRecorder.start();
            started = true;
        } catch (IOException e) {
            Log.e("","prepare() failed "+e.getStackTrace());
            Log.parse("Recorder Prof", "Recorder failed to prepare " + e.getMessage() + " ", "");
        } catch (RuntimeException e) {
            Log.parse("Recorder Prof", "Recorder failed to prepare " + e.getMessage() + " ", "");
        }
        // If prepare or start failed, the recorder is released and isRecording cleared before the
        // busy popup appears, so the widget stays idle.
        if (!started) {
            mRecorder.release();
            mRecorder = null;
            isRecording = false;
            showMicIsBusy();
            return;
        }

        // The first recording gets a new animation from 0. Continuing a copied old file starts at
        // its fraction. Later segments resume the existing animation at the merged length.
        if (!didUserRecord) {
            record(totalDuration, 0);
        } else {
            if (hasOldFile) {
                record(totalDuration, getFileDuration() / (float)totalDuration);
                hasOldFile = false;
            } else
                resume(true);
        }
        MyUtility.keepScreenOn((Activity)mContext);
    }

    /* playing and sound interruptions*/
    public void setPhoneCallMode() {
        // Acts only while a player exists and is playing. The host must be a GeneralActivity
        // because of the cast. The player is rebuilt with voice-call attributes at the bar's
        // current position.
        if (mPlayer == null)
            return;
        if (isPlaying) {
            ((GeneralActivity)mContext).setSpeakerPhoneForMedia(false);
            pausePlayer(false);
            playFromPhone(true);
        }
    }

    /**
     * Same as setPhoneCallMode, but switches the speaker back on and rebuilds the player with
     * media attributes.
     */
    public void setNormalMode() {
        if (mPlayer == null)
            return;
        if (isPlaying) {
            ((GeneralActivity)mContext).setSpeakerPhoneForMedia(true);
            pausePlayer(false);
            playFromPhone(false);
        }
    }

    /**
     * If stop() throws, usually because almost nothing was recorded, only the current segment is
     * deleted and it is neither added to the merge list nor merged. Release still runs afterwards.
     */
    private void stopRecordingAudio() {
        if (mRecorder != null) {
            // stop() finalizes the segment file, which must happen before it can be merged.
            didUserRecord = true;
            boolean segmentOk = true;
            try {
                mRecorder.stop();
            } catch (RuntimeException stopException) {
                new File(audioFileName.replace(".m4a", "") + fileCount + ".m4a").delete();
                segmentOk = false;
            }
            mRecorder.release();
            mRecorder = null;
            if (segmentOk) {
                // The whole list is merged again after each stop, so audioFileName holds every
                // successful segment so far, in order.
                fileList.add(audioFileName.replace(".m4a", "") + fileCount + ".m4a");


                // merge files
                AudioUtils.mergeMediaFiles(fileList, audioFileName);
            }
            didUserRecord = true;

            makeRecorderInteractWithActivity();
        }
        // Runs even when no recorder existed, so the screen-on flag is always cleared.
        MyUtility.clearKeepScreenOn((Activity)mContext);
    }

    /* ------------------------------------------ play and pause */

    private void startPlaying() {
        // Always discards any previous player and plays from the start. play() starts the bar
        // animation sized to the file. Only IOException is caught; other exceptions propagate.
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
            } else
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.prepare();
            if (completionListener != null)
                mPlayer.setOnCompletionListener(completionListener);
            play();
            mPlayer.start();
            if (mPlayer.isPlaying())
                Log.parse("Player", "Playing is success ", "");
            else
                Log.parse("Player", "Playing is failure ", "");
        } catch (IOException e) {
            Log.parse("Player", "failed to prepare or start " + e.getCause() +" " + e.getMessage(), "");
            Log.e("","prepare() failed "+e.getCause() + " " + e.getMessage());
        }
        MyUtility.keepScreenOn((Activity)mContext);
    }

    /**
     * Releasing the player means the next play must build a new one.
     */
    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        MyUtility.clearKeepScreenOn((Activity)mContext);
    }

    /**
     * Keeps the player and its position, so resumePlaying can continue it with start().
     */
    private void pausePlaying() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
        MyUtility.clearKeepScreenOn((Activity)mContext);
    }

    private void resumePlaying() {
        if (mPlayer != null) {
            mPlayer.start();
        }
        MyUtility.keepScreenOn((Activity)mContext);
    }

    /**
     * A paused existing player is reused. Otherwise a new one is created and prepared, and a
     * prepare failure resets everything through playingFinished.
     */
    private void playFromSeekedPosition() {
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
                } else
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.prepare();
            } catch (IOException e) {
                playingFinished();
                Log.parse("Player", "failed to prepare or start seeked position " + e.getCause() +" " + e.getMessage(), "");
                Log.e("","prepare() failed "+e.getStackTrace());

                return;
            }
        }

        initializeAnimation();
        if (completionListener != null)
            mPlayer.setOnCompletionListener(completionListener);

        // The animation covers only the remaining time. Example: a 40000 ms file at position 10000
        // animates for 30000 ms.
        animation.setDuration((int)(getFileDuration() - currentPlayingTime));
        movingLayout.post(new Runnable() {
            @Override
            public void run() {
                animation.animate();
            }
        });

        try {
            mPlayer.seekTo((int)currentPlayingTime);
            mPlayer.start();
        } catch (IllegalArgumentException e) {
            playingFinished();
        }
        MyUtility.keepScreenOn((Activity)mContext);
    }

    private void resetMediaPlayer() {
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * The position comes from the bar width, not from currentPlayingTime. Example: a 300 px bar in
     * a 600 px parent with a 40000 ms file seeks to 20000. This local value hides the field of the
     * same name.
     */
    private void playFromPhone(boolean speakerPhone) {
        // calculate current playing time based on the total movingLayout
        long currentPlayingTime = (long)((float)movingLayout.getWidth() / (float)parentLayout.getWidth() * getFileDuration());
        isPlaying = true;
        resetMediaPlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(audioFileName);
            // true routes playback as voice communication (the voice-call stream before Lollipop);
            // false routes it as normal media.
            if (speakerPhone) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .build();
                    mPlayer.setAudioAttributes(audioAttributes);
                } else
                    mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build();
                    mPlayer.setAudioAttributes(audioAttributes);
                } else
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mPlayer.prepare();
        } catch (IOException e) {
            playingFinished();
            Log.e("","prepare() failed "+e.getStackTrace());
            return;
        }
        // Restarts the animator at the field position saved by pausePlayer's pause call.
        resume(false);

        try {
            mPlayer.seekTo((int)currentPlayingTime);
            mPlayer.start();
        } catch (IllegalArgumentException e) {
            playingFinished();
        }
        MyUtility.keepScreenOn((Activity)mContext);
        updateControlButtons(false);
    }

    /* ----------------------------------------------------------- helpers */

    public int getFileDuration() {
        // Length of the merged file in milliseconds, as measured by AudioUtils. It scales the bar,
        // the label and the seeking.
        return AudioUtils.getFileDuration(audioFileName);
    }

    /**
     * Returns to the finished state: full bar, animation ended, player released, position 0 so the
     * next play starts fresh.
     */
    public void playingFinished() {
        MyUtility.clearKeepScreenOn((Activity)mContext);
        fillRecorder();

        if (animation != null && animation.valueAnimator != null) {
            animation.valueAnimator.end();
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        currentPlayingTime = 0;
        isPlaying = false;
    }



    public boolean shouldUploadVoiceToServer() {
        return !voiceIsDownloaded;
    }

    /**
     * The url argument is not read. The file is fetched in the background, written to the current
     * output path, and the widget then shows it as a ready, downloaded recording.
     */
    public void activate(ParseFile audioFile, String url) {
        this.audioFile = audioFile;
        if (audioFile != null) {
            donutLoader.setVisibility(VISIBLE);
            this.audioFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    // Results that arrive after the user chose to record over the download are
                    // ignored.
                    if (shouldStopDownload)
                        return;
                    if (e == null) {
                        try {
                            donutLoader.setVisibility(GONE);
                            Player.writeFile(data, getInitFileName());
                            voiceIsDownloadedRecordFirstTime = true;
                            recordTime.setVisibility(VISIBLE);
                            voiceIsDownloaded = true;
                            didUserRecord = true;
                            updateTimeText(getFileDuration() / 1000);
                            updateControlButtons(false);
                            playPause.setOnClickListener(listener);
                            fillRecorder();
                            makeRecorderInteractWithActivity();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }, new ProgressCallback() {
                @Override
                public void done(Integer percentDone) {
                    if (shouldStopDownload)
                        return;
                    donutLoader.setProgress(percentDone);
                }
            });
        }
    }

    /**
     * Returns the current output path, so downloaded audio takes the place of the merged recording
     * file.
     */
    private String getInitFileName() {
        return audioFileName;
    }

    /**
     * Does nothing for a null or empty url. Any earlier download task is canceled before a new one
     * starts for the same target file.
     */
    public void activate(String url, final ParseFile audioFile) {
        if (url != null && url.length() > 0) {
            donutLoader.setVisibility(VISIBLE);
            donutLoader.setProgress(0);
            if (updateTask != null) {
                updateTask.setCancelTask(true);
                updateTask.cancel(true);
            }
            updateTask = new DownloadTask(mContext, getInitFileName());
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
                    // 200 marks the audio as downloaded and ready to play. 404 falls back to the
                    // ParseFile if one was given. Any other code leaves the loader as it is.
                    if (responseCode == 200) {
                        voiceIsDownloadedRecordFirstTime = true;
                        donutLoader.setVisibility(INVISIBLE);
                        recordTime.setVisibility(VISIBLE);
                        updateTimeText(getFileDuration() / 1000);
                        didUserRecord = true;
                        voiceIsDownloaded = true;
                        recordTime.setVisibility(VISIBLE);
                        updateTimeText(getFileDuration() / 1000);
                        updateControlButtons(false);
                        playPause.setOnClickListener(listener);
                        fillRecorder();
                        makeRecorderInteractWithActivity();
                    } else if (responseCode == 404) {
                        // fall back to the parse file
                        if (audioFile != null)
                            activate(audioFile, null);
                    }
                }

                @Override
                public void onProgressUpdate(int progress) {
                    if (shouldStopDownload)
                        return;
                    donutLoader.setProgress(progress);
                }
            });
            // Runs on the thread-pool executor, so the download does not wait behind other
            // AsyncTasks on the serial default executor.
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
        }
    }

    /**
     * Yes abandons any running download and starts recording. audioFile and updateTask stay set,
     * and shouldStopDownload silences their late callbacks.
     */
    private void showAreYouSureToCancelCurrentRecordingPopupDisableLoad() {
        final Popup popup = new Popup(mContext);
        popup.setPopupTitle(mContext.getString(R.string.upload_overrite_recording));
        popup.setLeftButtonText(mContext.getString(R.string.yes));
        popup.setRightButtonText(mContext.getString(R.string.no));

        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                // stop any running download and start recording
                isRecording = true;
                voiceIsDownloaded = false;
                shouldStopDownload = true;
                if (audioFile != null)
                    audioFile.cancel();
                if (updateTask != null)
                    updateTask.cancel(true);
                donutLoader.setVisibility(INVISIBLE);
                startRecordingAudio();
                popup.hide();
            }
        });

        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.hide();
            }
        });

        popup.show();
    }

}
