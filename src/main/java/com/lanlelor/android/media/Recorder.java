/*
 * Custom view that records audio into a file, plays it back at an adjustable speed, and can also
 * show a recording downloaded from an archive or from Parse. The state field decides what the
 * record/stop and play/pause buttons do and which icons updateButtons shows. recordingState
 * remembers which kind of recording exists (IdleRecorded, FullRecorded or Loaded), so stopping or
 * finishing playback can return to it. A RecorderEventsHandler countdown calls onTick2 and
 * onFinish to move the fill bar and the time text. RecorderMediaUtils records and plays,
 * RecorderFileHandler holds the file and its duration, and RecorderFileDownloadHandler reports
 * back through downloadCallback. The constructor only inflates the views; initialize must run
 * before configure, any button press, seek or download, because it creates those helpers.
 */
package com.lanlelor.android.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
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
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PermissionUtils;
import com.lanlelor.android.widgets.Popup;
import com.parse.ParseFile;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This widget is used to record and playback audio
 */

public class Recorder extends MediaView implements  RecorderEventsHandler.RecorderTimerListener {

    /**
     * Ceiling for the time text: at or above it, updateTimeText shows a fixed 60:00, because the
     * "mm:ss" pattern would wrap back to 00 after 59:59.
     */
    private static long maxDuration = 60 * 60 * 1000; //1 hour

    /**
     * mainLayout takes the seek touches and supplies the full bar width; movingLayout is the fill
     * whose width is set as a fraction of it.
     */
    private ViewGroup mainLayout, movingLayout;
    private TextView recordText, timeText, speedText;
    private ImageView recordStopButton, playPauseButton;
    private DonutProgress donutProgress;

    /**
     * Length of a full recording. The recording countdown runs this long, onFinish then marks the
     * recording FullRecorded, and onTick2 divides by it while recording. configure overwrites it.
     */
    private int recordLimit = 60000; // Milliseconds
    /**
     * Drawable ids set by configure; 0 makes setImageResource clear the image.
     */
    private int playIconRes = 0, pauseIconRes = 0, recordIconRes = 0, stopIconRes = 0;
    /**
     * These colour fields hold colour resource ids, passed through getResources().getColor, not
     * ARGB values.
     */
    private int currentBackColor =  android.R.color.white;
    private int recordingTextColor = android.R.color.white;
    private int timeTextColor = android.R.color.white;
    private ProgressBar loader;

    private RecorderFileHandler fileHandler;
    private RecorderFileDownloadHandler downloadHandler;
    private RecorderEventsHandler eventsHandler;
    private RecorderMediaUtils mediaUtils;

    /**
     * state is what the widget is doing now; recordingState is the kind of recording present,
     * restored when playback is stopped or completes.
     */
    private RecorderState state = RecorderState.Idle;
    private RecorderState recordingState = RecorderState.IdleRecorded;
    private Context context;
    private int speedTextColor = android.R.color.white;
    /**
     * 0 means unset, in which case configure uses the bar background colour for the speed label.
     */
    private int speedBackColor = 0;

    /**
     * Runs when the player reaches the end: it returns to the recorded state, shows the full
     * length and puts the play icon back.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            state = recordingState;
            updateTimeText(fileHandler.getDuration());
            updateButtons();
        }
    };

    /**
     * Added before formatting so mm:ss rounds to the nearest second instead of truncating: 4,600
     * ms shows 00:05, 4,400 ms shows 00:04.
     */
    private long timeOffset = 500;
    /**
     * On completion the file is treated as a loaded recording: the bar is filled, the play button
     * is rewired and the player is prepared. Failure hides the progress ring and returns to Idle.
     */
    private FileDownloadCallBack downloadCallback = new FileDownloadCallBack() {
        @Override
        public void onDownloadComplete() {
            Log.debug("File","file downloaded back to recorder ");
            donutProgress.setVisibility(INVISIBLE);
            updateTimeText(fileHandler.getDuration());
            recordingState = state = RecorderState.Loaded;
            updateButtons();
            playPauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayPause();
                }
            });
            setWidthOfMovingLayout(1.0f);
            mediaUtils.prepareLoadedFile();
        }

        @Override
        public void onDownloadFailed() {
            donutProgress.setVisibility(INVISIBLE);
            state = RecorderState.Idle;
            updateButtons();
        }

        @Override
        public void onDownloadProgress(Integer res) {
            donutProgress.setProgress(res);
        }
    };//end of fileDownloadCallBack

    /**
     * The Context is kept and later cast to Activity for permission checks and RecorderMediaUtils,
     * so the view must live in an Activity.
     */
    public Recorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();

    }

    /**
     * From a recorded or loaded state, playback starts at 0 with a countdown of duration divided
     * by speed. Playing pauses. Paused resumes from the player's position, or falls back to Loaded
     * without refreshing the buttons if no player exists. Seeked starts from the position seekTo
     * stored in the events handler: with a 30,000 ms file sought to 10,000 at speed 1, the player
     * starts at 10,000 and the countdown runs 20,000.
     */
    private void togglePlayPause() {

        boolean playIsPause = false;
        if (state == RecorderState.IdleRecorded ||
                state == RecorderState.Loaded ||
                state == RecorderState.FullRecorded) {
            eventsHandler.startTimerScaled(fileHandler.getDuration());
            state = RecorderState.Playing;
            mediaUtils.startPlaying(true, 0, playIsPause);
        } else if (state == RecorderState.Playing) {
            state = RecorderState.Paused;
            pausePlayback();
        } else if (state == RecorderState.Paused) {
            if(mediaUtils.getMediaPlayer() == null)
            {
                state =  RecorderState.Loaded;
                return;
            }
            state = RecorderState.Playing;
            startPlaybackTimer();
            mediaUtils.resumePlaying();
        } else if (state == RecorderState.Seeked) {
            eventsHandler.startTimerWithOffset(fileHandler.getDuration(), (int) eventsHandler.getRemainingTime());
            state = RecorderState.Playing;
            mediaUtils.startPlaying(false, (int) eventsHandler.getRemainingTime(), playIsPause);
        }
        updateButtons();
    }

    /**
     * The record/stop button. Idle starts a fresh recording. Recording stops it. Recorded or
     * Seeked states ask to overwrite or to repeat/continue. Playing or Paused stops playback.
     * Downloading and Loaded ask before overwriting.
     */
    private void toggleRecord() {
        // Stopping playback needs no microphone, so the permission and video-call checks apply to
        // every other state.
        if (state != RecorderState.Playing) {
            if (!PermissionUtils.hasRecordAudioPermission((Activity) context)) {
                // 113 is the request code of the record permission
                PermissionUtils.requestRecordAudioPermission((Activity) context, 113);
                return;
            } else {
                if (!isRecordingAllowed()) {
                    showNotAvailablePopup();
                    return;
                }
            }
        }
        if (state == RecorderState.Idle)
        {
            fileHandler.prepareNewFile();
            boolean canStart = mediaUtils.startRecording();
            if(canStart)
            {
                // The recording countdown is not divided by playback speed, since recording runs
                // in real time.
                eventsHandler.startTimerRaw(recordLimit);
                state = RecorderState.Recording;
                // A new recording starts out as not full, so the repeat/continue choice is offered
                // after it stops.
                recordingState = RecorderState.IdleRecorded;
            }

        } else if (state == RecorderState.Recording)
        {
            // The countdown is cancelled first so its onFinish cannot run a second stop on the
            // same recording.
            eventsHandler.cancelTimer();
            state = RecorderState.IdleRecorded;
            mediaUtils.stopRecording();
        } else if (state == RecorderState.IdleRecorded
                || state == RecorderState.FullRecorded
                || state == RecorderState.Seeked)
        {
            // A recording that reached recordLimit cannot be extended, so only overwriting is
            // offered.
            if(recordingState == RecorderState.FullRecorded)
                showOverwritePopup();
            else
                showStopOrContinuePopup();

        } else if (state == RecorderState.Playing
                || state == RecorderState.Paused)
        {
            // After stopping, the bar is drawn full and the text shows the whole length, as in any
            // idle recorded view.
            mediaUtils.stopPlaying();
            eventsHandler.stopTimer();
            setWidthOfMovingLayout(1.0f);
            updateTimeText(fileHandler.getDuration());
            state = recordingState;
        }
        else if(state == RecorderState.Downloading){
            showDownloadOverwritePopup();
        }
        else if(state == RecorderState.Loaded)
            showOverwritePopup();

        Log.info("Recorder","Recorder state is "+state,"");
        updateButtons();
    }

    /**
     * Restarts the countdown for what is left of the file from the player's position; resetTimer
     * divides it by speed. For example, a 30,000 ms file at position 12,000 and speed 1.5 gives
     * 12,000 ms. The player must exist.
     */
    private void startPlaybackTimer() {
        eventsHandler.resetTimer(fileHandler.getDuration() - mediaUtils.getMediaPlayer().getCurrentPosition());
    }

    /**
     * Only stops the countdown and the player; callers set the state.
     */
    public void pausePlayback() {
        eventsHandler.cancelTimer();
        mediaUtils.pausePlaying();
    }

    /**
     * While playing, it pauses and restarts the player at its current position and restarts the
     * countdown, leaving state at Playing. It differs from onHostHidden only in the last flag
     * passed to startPlaying.
     */
    public void onHostPaused() {
        if (state == RecorderState.Playing) {
            pausePlayback();
            mediaUtils.startPlaying(true, mediaUtils.getMediaPlayer().getCurrentPosition(), false);
            startPlaybackTimer();
        }
    }

    public void onHostHidden() {
        if (state == RecorderState.Playing) {
            pausePlayback();
            mediaUtils.startPlaying(true, mediaUtils.getMediaPlayer().getCurrentPosition(), true);
            startPlaybackTimer();
        }
    }

    /**
     * Shows the file already in the handler's path as a recorded clip, with the bar sized by
     * duration over recordLimit: 15,000 of 60,000 ms fills a quarter of the bar.
     */
    public void reset() {
        fileHandler.loadExistingFile();
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        state = RecorderState.IdleRecorded;
        updateButtons();
        float time = fileHandler.getDuration();
        updateTimeText((long)time);
        setWidthOfMovingLayout(time / recordLimit);
    }

    private void updateSpeedText() {
        if (mediaUtils!=null) {
            // One optional decimal with English symbols, so 1.0 shows as "1" and 1.5 as "1.5" with
            // a dot in every locale.
            NumberFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            speedText.setText(getContext().getString(R.string.player_speed, format.format(RecorderMediaUtils.getSpeedRate())));
        }
    }

    private void setWidthOfMovingLayout(final float percentScale) {
        // Posted so it runs on the UI thread after layout, when mainLayout.getWidth() is known.
        // Exactly 1.0 uses MATCH_PARENT; otherwise, for example, 0.25 of 800 px gives 200 px.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = movingLayout.getLayoutParams();
                if (percentScale == 1.0f)
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                else
                    params.width = (int) (percentScale * mainLayout.getWidth());
                movingLayout.setLayoutParams(params);
            }
        });
    }

    /**
     * The speed label is shown only while Playing. After the rate changes, the countdown is
     * rebuilt from the player's position at the new rate so the bar keeps pace.
     */
    private void onSpeedClicked(View v) {
        mediaUtils.changeSpeed();
        startPlaybackTimer();
        updateSpeedText();
    }

    /**
     * All colour and icon arguments are resource ids. setSpeedBackColor and setSpeedTextColor only
     * take effect if called before this, and initialize must have run because mediaUtils is used.
     */
    public void configure(int recordLimit,
                          int playIconRes,
                          int pauseIconRes,
                          int recordIconRes,
                          int stopIconRes,
                          int backgroundColor,
                          int recordingTextColor,
                          int timeTextColor) {

        this.recordLimit = recordLimit;
        this.playIconRes = playIconRes;
        this.pauseIconRes = pauseIconRes;
        this.recordIconRes = recordIconRes;
        this.stopIconRes = stopIconRes;
        if(speedBackColor == 0)
            speedBackColor = backgroundColor;
        currentBackColor = backgroundColor;

        // speedBackColor is applied as a rounded GradientDrawable so the label gets corners sized
        // by R.dimen.speed_back_color.
        movingLayout.setBackgroundColor(getResources().getColor(backgroundColor));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(speedBackColor));
        drawable.setCornerRadius(getResources().getDimension(R.dimen.speed_back_color));
        speedText.setBackground(drawable);
        speedText.setTextColor(getResources().getColor(speedTextColor));

        donutProgress.setFinishedStrokeColor(ContextCompat.getColor(context,android.R.color.white));
        donutProgress.setTextColor(ContextCompat.getColor(context,android.R.color.white));
        this.recordingTextColor = recordingTextColor;
        this.timeTextColor = timeTextColor;
        timeText.setTextColor(getResources().getColor(timeTextColor));
        mediaUtils.setRecordLimit(this.recordLimit);
    }

    /**
     * Maps state to icons and labels. Paused changes only the play icon and the speed label, so
     * the record button keeps its stop look from Playing. Downloading and Seeked match no branch
     * and leave the views as they were.
     */
    public void updateButtons() {
        if (state == RecorderState.Idle) {
            playPauseButton.setImageResource(0);
            speedText.setVisibility(View.GONE);
        } else if (state == RecorderState.Recording) {
            recordStopButton.setImageResource(stopIconRes);
            recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recorder_text_width));
            recordText.setTextColor(getResources().getColor(recordingTextColor));
            recordText.setText(context.getString(R.string.upload_stop));
            playPauseButton.setImageResource(0);
            speedText.setVisibility(View.GONE);
        } else if (state == RecorderState.IdleRecorded ||
                state == RecorderState.FullRecorded ||
                state == RecorderState.Loaded) {
            recordStopButton.setImageResource(recordIconRes);
            recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recorder_text_width));
            recordText.setTextColor(getResources().getColor(R.color.recorder_red_color));
            recordText.setText(context.getString(R.string.upload_record));
            playPauseButton.setImageResource(playIconRes);
            speedText.setVisibility(View.GONE);
        } else if (state == RecorderState.Playing) {
            recordStopButton.setImageResource(stopIconRes);
            recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recorder_text_width));
            recordText.setTextColor(getResources().getColor(recordingTextColor));
            recordText.setText(context.getString(R.string.upload_stop));
            playPauseButton.setImageResource(pauseIconRes);
            speedText.setVisibility(View.VISIBLE);
        } else if (state == RecorderState.Paused) {
            playPauseButton.setImageResource(playIconRes);
            speedText.setVisibility(View.GONE);
        }
        updateSpeedText();
    }

    @Override
    public void onTick2(float percent, long remaining) {
        Log.debug("Remaining","the remaining time is: "+percent+" "+remaining);
        float time = (state == RecorderState.Playing) ?
                fileHandler.getDuration() / RecorderMediaUtils.getSpeedRate() :
                recordLimit ;
        float remainingTime = time - eventsHandler.getRemainingTime();

        if (state == RecorderState.Playing)
        {
            time = fileHandler.getDuration() / RecorderMediaUtils.getSpeedRate();
            setWidthOfMovingLayout(remainingTime / time);
            // This reads the player directly, so it needs a live MediaPlayer whenever state is
            // Playing.
            updateTimeText(fileHandler.getDuration() -mediaUtils.getMediaPlayer().getCurrentPosition());
        } else{
            setWidthOfMovingLayout(remainingTime / time);
            updateTimeText((long) remainingTime);
        }
    }

    @Override
    public void onFinish() {
        if (state == RecorderState.Recording) {
            if (mediaUtils.stopRecording()) {
                state = RecorderState.FullRecorded;
                recordingState = state;
                updateButtons();
            }
        }
    }

    private void updateTimeText(long millis) {
        timeText.setVisibility(View.VISIBLE);
        // For example, 3,599,600 ms plus 500 reaches 3,600,000 and shows 60:00.
        if(millis + timeOffset >= maxDuration) { //if it exceeded the max duration
            timeText.setText(MyUtility.localizeDigits("60:00"));
            return;
        }
        // The milliseconds are formatted as a date in UTC, so no time-zone offset leaks into the
        // minutes. Digits are then localized for the current language.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("mm:ss",MyUtility.getLocaleFor(MyUtility.getCurrentLanguageId()));
        df.setTimeZone(tz);
        String time = df.format(new Date(millis + timeOffset));
        Log.debug("Time","the time text is: "+millis+" "+time+" "+MyUtility.localizeDigits(time));
        // setText is skipped when the formatted string matches the text already shown.
        if (!time.equals(timeText.getText().toString()))
            timeText.setText(MyUtility.localizeDigits(time));
    }

    private void seekTo(long millis) {
        // millis counts from the start, so the text shows the remaining duration minus millis. A
        // seek to the very end shows the full length instead of 00:00.
        if(millis == fileHandler.getDuration())
            updateTimeText(fileHandler.getDuration());
        else
            updateTimeText(fileHandler.getDuration() - millis);

        eventsHandler.stopTimer();
        // The seek position is kept in the events handler; the Seeked branch of togglePlayPause
        // and startTimerWithOffset read it back.
        eventsHandler.setRemainingTime(millis);
        // Touching the bar paused playback but left state at Playing, so the player restarts at
        // the new position here. When not playing, a seek to the end returns to the recorded state
        // and any other position becomes Seeked.
        if (state == RecorderState.Playing) {
            if (millis == 0) {
                eventsHandler.startTimerScaled(fileHandler.getDuration());
                mediaUtils.startPlaying(true, 0, false);
            } else {
                eventsHandler.startTimerWithOffset(fileHandler.getDuration(), (int)eventsHandler.getRemainingTime());
                mediaUtils.startPlaying(false, (int)eventsHandler.getRemainingTime(), false);
            }
        } else {
            if (millis == fileHandler.getDuration())
                state = recordingState;
            else
                state = RecorderState.Seeked;
        }
    }

    private void showOverwritePopup() {
        final Popup popup = new Popup(context);
        popup.setPopupTitle(context.getString(R.string.upload_overrite_recording));
        popup.setLeftButtonText(context.getString(R.string.yes));
        popup.setRightButtonText(context.getString(R.string.no));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                // Both states are reset to Idle, so toggleRecord takes its Idle branch, runs the
                // permission checks again and starts a new file.
                state = recordingState = RecorderState.Idle;
                toggleRecord();
                popup.dismiss();
            }
        });
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });
        popup.show();
    }
    private void showDownloadOverwritePopup(){
        final Popup popup = new Popup(context);
        popup.setPopupTitle(context.getString(R.string.upload_overrite_recording));
        popup.setLeftButtonText(context.getString(R.string.yes));
        popup.setRightButtonText(context.getString(R.string.no));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                // The download is cancelled before recording so a late result cannot replace the
                // new file. recordingState becomes IdleRecorded once toggleRecord starts.
                downloadHandler.cancel();
                donutProgress.setVisibility(INVISIBLE);
                state = RecorderState.Idle;
                toggleRecord();
                popup.dismiss();
            }
        });
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                popup.dismiss();
            }
        });
        popup.show();
    }
    private void showStopOrContinuePopup() {
        final Popup popup = new Popup(context);
        popup.setPopupTitle(context.getString(R.string.recorder_stop_or_continue));
        popup.setLeftButtonText(context.getString(R.string.repeat));
        popup.setRightButtonText(context.getString(R.string.recorder_continue));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                state = RecorderState.Idle;
                toggleRecord();
                popup.dismiss();
            }
        });
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                // Continue records again without preparing a new file. Its countdown covers only
                // what is left of the limit: 60,000 minus a 20,000 ms clip gives 40,000, and
                // onTick2 then draws the bar starting at a third.
                boolean canRecord = mediaUtils.startRecording();
                if(canRecord) {
                    eventsHandler.startTimerRemaining(recordLimit, fileHandler.getDuration());
                    state = RecorderState.Recording;
                }
                updateButtons();
                popup.dismiss();
            }
        });
        popup.show();
    }

    private void showNotAvailablePopup() {
        final Popup popup = new Popup(context);
        popup.setPopupTitle(context.getString(R.string.option_not_available));
        popup.setRightButtonText(context.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });
        popup.show();
    }

    private boolean isRecordingAllowed() {
        // Recording is refused while a video call is flagged active in GeneralActivity.
        return !GeneralActivity.videoCallActive;
    }

    public void setSpeedBackColor(int color){this.speedBackColor=color;}

    public void setSpeedTextColor(int color){this.speedTextColor=color;}

    public RecorderFileHandler getRecorderFileHandler() {
        return fileHandler;
    }

    @Override
    public RecorderState getRecorderState()
    {
        return state;
    }

    public RecorderState getRecordingState()
    {
        return recordingState;
    }

    /**
     * Replaces the context used for strings, popups and permission requests; it is cast to
     * Activity there.
     */
    public void setmContext(Context mContext){this.context=mContext;}

    /**
     * An empty or null archive path starts nothing. The archive is tried first, and the Parse file
     * is used as a fallback when the archive answers 404. State stays Downloading until
     * downloadCallback sets Loaded or Idle.
     */
    public void downloadRecording(String archivePath , ParseFile parseFile){
        if(archivePath!=null&&archivePath.length()>0) {
            downloadHandler.downloadFromArchive(context, archivePath, parseFile, fileHandler);
            donutProgress.setVisibility(View.VISIBLE);
            donutProgress.setProgress(0);
            state = RecorderState.Downloading;
        }
    }

    /**
     * Creates the helpers around one shared file handler, registers this view as the countdown
     * listener and the player's completion listener, and makes the bar a seek control.
     */
    public void initialize(String temporaryFolder,String temporaryFileName)
    {
        fileHandler = new RecorderFileHandler(temporaryFolder,temporaryFileName);
        eventsHandler = new RecorderEventsHandler();
        eventsHandler.setListener(this);
        mediaUtils = new RecorderMediaUtils((Activity) context, this);
        mediaUtils.setFileHandler(fileHandler);
        mediaUtils.setOnCompletionListener(completionListener);
        updateSpeedText();
        downloadHandler = new RecorderFileDownloadHandler(downloadCallback);
        mainLayout.setOnTouchListener(new RecorderSeekListener(this,mediaUtils) {
            @Override
            public void onDrag(float position) {
                if(position >= 0 && position <= 1) {
                    // position is the touch point as a fraction of the bar; the text shows the
                    // time left after it, and positions outside 0..1 leave the text unchanged.
                    updateTimeText((long)(fileHandler.getDuration() * (1-position)));
                }
            }

            @Override
            public void onSeekReleased(float position, boolean wasPlaying) {
                // For example, a 30,000 ms file released at 0.4 seeks to 12,000.
                long millis = (long) (fileHandler.getDuration() * position);
                seekTo(millis);
            }

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Any touch pauses playback first without changing state, so seekTo can resume
                // from the new point.
                if (state == RecorderState.Playing)
                    pausePlayback();
                return super.onTouch(v, e);
            }
        });
    }

    public void initViews()
    {
        // Called from the constructor: it inflates widget_recorder into this view and wires the
        // buttons. The play icon starts empty, and the loader and progress ring start hidden.
        inflate(context, R.layout.widget_recorder, this);
        mainLayout = (ViewGroup) findViewById(R.id.recorder_main_layout);
        movingLayout = (LinearLayout) findViewById(R.id.recorder_moving_layout);
        recordText = (TextView) findViewById(R.id.recorder_record_text);
        timeText = findViewById(R.id.recorder_time);
        recordStopButton = (ImageView) findViewById(R.id.recorder_record_stop);
        speedText = (TextView) findViewById(R.id.recorder_speed);
        speedText.setOnClickListener(v -> onSpeedClicked(v));

        recordStopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecord();
            }
        });

        playPauseButton = (ImageView) findViewById(R.id.recorder_play_pause);
        playPauseButton.setImageResource(0);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        loader = (ProgressBar) findViewById(R.id.player_loader);
        loader.setVisibility(GONE);

        donutProgress = (DonutProgress) findViewById(R.id.loader_donut_progress);
        donutProgress.setVisibility(INVISIBLE);

        updateButtons();
    }

    /**
     * External shortcut: it stops a recording or pauses playback; in other states it does nothing.
     */
    public void onMainButtonClicked() {
        if (state == RecorderState.Recording) {
            toggleRecord();
        } else if (state == RecorderState.Playing) {
            togglePlayPause();
        }
    }
}
