/*
 * Shows a voice clip as a player widget. It fetches the audio from a URL through DownloadTask or
 * from a ParseFile, stores it at audioFileName, then plays it with a MediaPlayer. While it plays,
 * a RecorderAnimation widens movingLayout across parentLayout to show progress, and recordTime
 * counts down the remaining time. Callers set the path with setAudioFileName before calling either
 * activate overload, which resets the player, wires swipe seeking and enables the play button once
 * the download succeeds. The click handler, the swipe listener, the animation callbacks and the
 * phone-mode switches share isPlaying, currentPlayingTime, didUserSeek and pausedFromSeek, and
 * playingFinished returns them all to the idle, fully filled state.
 */
package com.lanlelor.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.lanlelor.android.basirly.GeneralActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.raw.AnalyticEvents;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.PlayerSwipeListener;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.objects.TipsBundleObject;
import com.lanlelor.android.raw.listeners.AnimationEndedInterface;
import com.lanlelor.android.service.AsyncTaskMethodsListener;
import com.lanlelor.android.service.CallBack;
import com.lanlelor.android.service.DownloadTask;
import com.lanlelor.android.service.ResponseData;
import com.lanlelor.android.service.ServiceManager;
import com.lanlelor.android.utils.AnalyticsUtils;
import com.lanlelor.android.utils.AudioUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PlayerManager;
import com.lanlelor.android.utils.RecorderAnimation;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ProgressCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting context must be an Activity, because the keep-screen-on calls cast mContext to
 * Activity. Sharing and the phone modes cast it further to GeneralActivity.
 */
public class Player extends LinearLayout {

    private Context mContext;

    private boolean isPlaying = false;
    /**
     * Set by the swipe listener so the next play click goes through playFromSeekedPosition instead
     * of a plain resume. It is cleared by pause, reset and animationEnded.
     */
    private boolean didUserSeek = false;

    /**
     * Set through pausePlayer. When it is true and the animation reports it was stopped,
     * animationEnded skips updateControlButtons and leaves the icons as they are.
     */
    private boolean pausedFromSeek = false;

    /**
     * Playback position in milliseconds. At 0 the next play click starts from the beginning
     * through startPlaying; any other value leads to a resume or a seek.
     */
    private long currentPlayingTime = 0;

    /**
     * movingLayout's width is the progress bar. It is 0 before playing and equals parentLayout's
     * width when finished, and playFromPhone reads it back as the position.
     */
    private ViewGroup movingLayout;
    private ViewGroup parentLayout;

    private ImageView playPause, share, tip;

    private TextView recordTime;

    private RecorderAnimation animation;

    private String audioFileName = "";

    /**
     * Null when idle. It stays paused but alive between pause and resume so that resumePlaying can
     * restart it, and resetMediaPlayer is the only place that releases it.
     */
    private MediaPlayer mPlayer = null;

    private int soundMargin = 1000;

    private int playIcon = R.drawable.player_play;
    private int pauseIcon = R.drawable.player_pause;
    private int shareIcon = R.drawable.settings_share;
    private int textColor = R.color.edit_profile_save_text_color;
    private int fillColor = R.color.edit_profile_save_text_color;

    private PlayerManager playerManager;

    private ParseFile audioFile;

    private ProgressBar loader;

    private DonutProgress donutLoader;

    private RequestQueue mRequestQueue;

    private MediaPlayer.OnCompletionListener completionListener;

    /**
     * Attached to playPause only while the button is enabled, so a disabled button ignores touches
     * rather than just looking faded.
     */
    private DegradeAlphaTouchListener listener = new DegradeAlphaTouchListener() {

        @Override
        public void viewIsClicked(View clickedView) {
            super.viewIsClicked(clickedView);
            handlePlayPauseClick();
        }
    };

    public Player(Context context) {
        super(context);
        mContext = context;
        initFromXml();
    }

    public Player(Context context, AttributeSet atts) {

        super(context, atts);
        mContext = context;
        initFromXml();
    }

    /**
     * Both constructors call this, and every other method relies on the child views it looks up.
     * The play button starts disabled and is enabled only after a download succeeds.
     */
    public void initFromXml() {

        inflate(mContext, R.layout.widget_player, this);

        parentLayout = findViewById(R.id.recorder_main_layout);
        movingLayout = findViewById(R.id.recorder_moving_layout);

        recordTime = findViewById(R.id.recorder_time);
        recordTime.setVisibility(View.GONE);

        loader = findViewById(R.id.player_loader);
        loader.setVisibility(View.GONE);

        donutLoader = findViewById(R.id.loader_donut_progress);
        donutLoader.setVisibility(View.GONE);

        playPause = findViewById(R.id.recorder_play_pause);
        playPause.setImageResource(0);

        share = findViewById(R.id.player_share);
        tip = findViewById(R.id.player_tip);

        disablePlayButton();
        updateControlButtons(true);

        // The default completion handler puts the widget into its finished state;
        // setCompletionListener can replace it.
        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playingFinished();
            }
        };
    }

    /**
     * Every argument is a resource id: the colors go through ContextCompat.getColor and the icons
     * through setImageResource. updateControlButtons(true) runs again so the new play or pause
     * icon shows at once.
     */
    public void initialize(int playIcon, int pauseIcon, int shareIcon, int timeTextColor, int fillColor) {

        this.playIcon = playIcon;
        this.pauseIcon = pauseIcon;
        this.shareIcon = shareIcon;
        this.textColor = timeTextColor;
        this.fillColor = fillColor;

        recordTime.setTextColor(ContextCompat.getColor(mContext, timeTextColor));
        movingLayout.setBackgroundColor(ContextCompat.getColor(mContext, fillColor));
        donutLoader.setFinishedStrokeColor(ContextCompat.getColor(mContext, timeTextColor));
        donutLoader.setTextColor(ContextCompat.getColor(mContext, timeTextColor));

        share.setImageResource(shareIcon);

        updateControlButtons(true);
    }

    /**
     * Builds one TipPopup per call and reuses it on every tap of the tip button. The title
     * replaces the ##reader## placeholder in send_gift_to with the professional's name, so
     * userNotificationAdapterObject and its professional must not be null.
     */
    public void setTipClickListener(final ArrayList<TipsBundleObject> tipsBundleObjects, String imageUrl, final UserNotificationAdapterObject userNotificationAdapterObject) {
        final TipPopup popup = new TipPopup(mContext);
        popup.showImage();
        popup.setImageUrl(imageUrl);
        popup.setPopupTitle(getContext().getString(R.string.send_gift_to).replace("##reader##", userNotificationAdapterObject.professional.getString(Professional.name)));
        popup.setTipBundles(tipsBundleObjects, userNotificationAdapterObject);
        popup.setClickedView(getTipButton());


        tip.setVisibility(View.VISIBLE);
        tip.setImageResource(R.drawable.gift);
        tip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show();
            }
        });
    }

    /**
     * Unlike initialize, this takes a resolved color value, not a resource id.
     */
    public void setTimeTextColor(int color) {
        if (recordTime != null)
            recordTime.setTextColor(color);
    }

    /**
     * Only MediaPlayers set up afterwards get the new listener, since it is attached in
     * startPlaying, playFromSeekedPosition and playFromPhone. Replacing it also drops the default
     * listener that calls playingFinished.
     */
    public void setCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public ImageView getShareButton() {
        return share;
    }

    public ImageView getTipButton() {
        return tip;
    }

    /**
     * Removing the touch listener is what disables the button; the 0.3 alpha is only the visual
     * cue.
     */
    public void disablePlayButton() {
        playPause.setAlpha(0.3f);
        playPause.setOnTouchListener(null);
    }

    public void enablePlayButton() {
        playPause.setAlpha(1.0f);
        playPause.setOnTouchListener(listener);
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Each tap asks the service for a short link to shareVoiceUrl plus formalityId and opens the
     * share sheet with it. Any response other than a ResponseData with code 200 shares the long
     * URL instead.
     */
    public void setPlayerShareUrl(final String formalityId) {


        share.setOnTouchListener(new DegradeAlphaTouchListener() {

                                     @Override
                                     public void viewIsClicked(View clickedView) {
                                         super.viewIsClicked(clickedView);
                                         AnalyticsUtils.logBranchCustomEvent(AnalyticEvents.ShareVoice, null);
                                         // The cast requires mContext to be a GeneralActivity; the
                                         // null check below covers only a null context.
                                         final GeneralActivity generalActivity = (GeneralActivity) mContext;
                                         if (generalActivity != null) {
                                             // The loader is shown only if it is not already
                                             // showing, and the callback hides it before sharing
                                             // whichever URL it settles on.
                                             if (generalActivity.loader != null) {
                                                 if (!generalActivity.loader.isShowing) {
                                                     generalActivity.loader.show();
                                                 }

                                             }
                                             JSONObject parameters = new JSONObject();
                                             try {
                                                 parameters.put("URL", DefaultConfig.shareVoiceUrl + formalityId);

                                                 parameters.put("DNS", "sh.example");
                                                 ServiceManager mGson = new ServiceManager(generalActivity, true);
                                                 mGson.getCustomShortURL(parameters.toString(), new CallBack() {
                                                     @Override
                                                     public void run(Object... responseData) {

                                                         if (((GeneralActivity) generalActivity).loader != null) {
                                                             if (((GeneralActivity) generalActivity).loader.isShowing) {
                                                                 ((GeneralActivity) generalActivity).loader.hide();
                                                             }

                                                         }
                                                         if (responseData != null && responseData.length > 0 && responseData[0] instanceof ResponseData) {
                                                             ResponseData data = (ResponseData) responseData[0];
                                                             if (data.responseCode == 200) {
                                                                 // The short URL comes back in output wrapped in
                                                                 // quote marks and backslashes, which are stripped
                                                                 // before it goes under the share text.
                                                                 MyUtility.shareTextForResult(mContext, (mContext.getString(R.string.notification_share_text) + "\n" + data.output.replaceAll("\"", "").replace("\\", "")));
                                                             } else {
                                                                 MyUtility.shareTextForResult(mContext, (mContext.getString(R.string.notification_share_text) + "\n" + DefaultConfig.shareVoiceUrl + formalityId));
                                                             }
                                                             Log.i("", "the result of share is" + data.output);
                                                         } else {
                                                             MyUtility.shareTextForResult(mContext, (mContext.getString(R.string.notification_share_text) + "\n" + DefaultConfig.shareVoiceUrl + formalityId));
                                                         }
                                                     }
                                                 });
                                             } catch (JSONException e) {
                                                 e.printStackTrace();
                                             }
                                         }

                                     }


                                 }

        );
    }

    /**
     * Downloads extraUrlToPlay into audioFileName with DownloadTask, so setAudioFileName must come
     * first. A null or empty URL only resets the player and wires seeking; nothing is loaded and
     * the play button stays disabled.
     */
    public void activate(final String extraUrlToPlay, final ParseFile audioFile) {

        reset();
        // Raising the counter makes any Parse download still pending from the other overload drop
        // its result.
        activationCount++;

        // A swipe moves only the saved position and the time text, treating percentage as a
        // fraction of the duration. For example, 0.25 on an 8000 ms clip sets 2000 ms and shows
        // 00:06. Playback restarts there only if the player was playing; otherwise the next play
        // click picks it up through didUserSeek.
        parentLayout.setOnTouchListener(new PlayerSwipeListener(this) {
            @Override
            public void scrollingReleased(float percentage, boolean isThePlayerPlaying) {
                Log.i("", "the scrolling data is: " + percentage);

                currentPlayingTime = (long) (percentage * getFileDuration());
                updateTimeText((getFileDuration() - currentPlayingTime) / 1000);
                didUserSeek = true;
                if (isThePlayerPlaying)
                    playFromSeekedPosition();
            }
        });

        if (extraUrlToPlay != null && extraUrlToPlay.length() > 0) {

            donutLoader.setVisibility(View.VISIBLE);
            donutLoader.setProgress(0);

            // Only one download runs at a time: the earlier task is flagged and cancelled before a
            // new one replaces it.
            if (updateTask != null) {

                updateTask.setCancelTask(true);
                updateTask.cancel(true);
            }

            updateTask = new DownloadTask(mContext, audioFileName);
            updateTask.setListener(new AsyncTaskMethodsListener() {
                @Override
                public void taskPreExecute() {

                    donutLoader.setProgress(0);
                }

                @Override
                public void taskPostExecute(int responseCode) {
                    // Only 200 and 404 are handled. Any other code leaves the donut loader showing
                    // and the play button disabled.
                    if (responseCode == 200) {
                        donutLoader.setVisibility(View.INVISIBLE);
                        recordTime.setVisibility(View.VISIBLE);
                        updateTimeText(getFileDuration() / 1000);
                        Player.this.enablePlayButton();
                    } else if (responseCode == 404) {
                        // Not found at the URL: fall back to the Parse file
                        if (audioFile != null) {
                            // audioFile here is this overload's parameter. Passing null as the URL
                            // means that if this Parse download fails, it retries once and never
                            // comes back to the URL, so the chain ends.
                            activate(audioFile, null);
                        }
                    }
                }

                @Override
                public void onProgressUpdate(int progress) {
                    donutLoader.setProgress(progress);
                }
            });

            // Uses the thread pool so the download does not wait behind other AsyncTasks on the
            // default serial executor.
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extraUrlToPlay);

        }
    }

    private DownloadTask updateTask;

    /**
     * Generation number for activate calls. Each Parse callback keeps the value it started with
     * and returns early once a newer activate has run.
     */
    private int activationCount = 0;

    /**
     * Downloads audioFile's bytes in the background and writes them to audioFileName. A null
     * audioFile only resets the player and wires seeking.
     */
    public void activate(final ParseFile audioFile, final String extraUrlToPlay) {

        reset();
        final int activation = ++activationCount;

        parentLayout.setOnTouchListener(new PlayerSwipeListener(this) {
            @Override
            public void scrollingReleased(float percentage, boolean isThePlayerPlaying) {
                Log.i("", "the scrolling data is: " + percentage);

                currentPlayingTime = (long) (percentage * getFileDuration());
                updateTimeText((getFileDuration() - currentPlayingTime) / 1000);
                didUserSeek = true;
                if (isThePlayerPlaying)
                    playFromSeekedPosition();
            }
        });

        this.audioFile = audioFile;
        if (this.audioFile != null) {
            donutLoader.setVisibility(View.VISIBLE);
            // The callbacks run later. A download from an earlier activate is ignored when it
            // completes.
            this.audioFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (activation != activationCount)
                        return;
                    try {
                        donutLoader.setVisibility(View.GONE);
                        if (e == null) {

                            // Overwrites any earlier file at this path; the duration shown next is
                            // read from the new file.
                            writeFile(data, audioFileName);
                            recordTime.setVisibility(View.VISIBLE);
                            updateTimeText(getFileDuration() / 1000);
                            Player.this.enablePlayButton();
                        } else {
                            // On a Parse failure, this falls back to the URL if one was given.
                            // Otherwise it retries the same Parse file once.
                            if (extraUrlToPlay != null && !extraUrlToPlay.equals("")) {
                                activate(extraUrlToPlay, null);
                            } else if (extraUrlToPlay == null) {
                                activate(audioFile, "");
                            }
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }, new ProgressCallback() {
                @Override
                public void done(Integer percentDone) {
                    donutLoader.setProgress(percentDone);
                }
            });
        }
    }

    /**
     * Replaces the whole file at path with bytes. The file is created if absent, but missing
     * parent directories are not, and that case throws an IOException.
     */
    public static void writeFile(byte[] bytes, String path) throws IOException {

        FileOutputStream fos = new FileOutputStream(path);
        fos.write(bytes);
        fos.close();
    }

    /**
     * audioFileName must be set here before activate, since downloads write to it and every play,
     * seek and duration call reads it.
     */
    public void setAudioFileName(String fileName) {

        // Uses the static MyUtility.appContext, not this view's context, so that must already be set.
        // The directory is "<app dir>/audio", and only one level is created.
        ContextWrapper cw = new ContextWrapper(MyUtility.appContext);

        File directory = new File(cw.getDir(Constants.AUDIO, Context.MODE_PRIVATE).getPath() + "/audio");
        if (!directory.exists()) {
            directory.mkdir();
        }
        audioFileName = cw.getDir(Constants.AUDIO, Context.MODE_PRIVATE).getPath() + "/audio/" + fileName;
    }

    /**
     * Deletes every file under the given path but no directory, the given one included, because
     * the delete runs only for non-directories. A folder holding x and sub/y keeps both folders
     * and loses both files.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        if (!fileOrDirectory.isDirectory()) {
            fileOrDirectory.delete();
        }
    }

    public void setPlayerManager(PlayerManager playerManager) {

        this.playerManager = playerManager;
    }

    public String getAudioFileName() {
        return audioFileName;
    }

    public void deleteFileIfExists() {
        File file = new File(audioFileName);
        if (file.exists())
            file.delete();
    }

    public boolean isFileExist() {
        File file = new File(audioFileName);
        return file.exists();
    }

    /**
     * Creates the RecorderAnimation once per Player and keeps it. Later plays change only its
     * duration, while the parent width is read just this once.
     */
    public void initializeAnimation() {

        if (animation == null)
            animation = new RecorderAnimation(movingLayout, 0, getFileDuration(), parentLayout.getWidth(), new AnimationEndedInterface() {
                @Override
                public void animationEnded(int progress, boolean isAnimationStopped) {

                    Log.i("", "the animation in player is: " + isAnimationStopped);
                    // A run that ends on its own rewinds to 0 so the next click starts from the
                    // beginning. A stopped run keeps the position saved by pause.
                    if (!isAnimationStopped) {
                        currentPlayingTime = 0;
                        pausedFromSeek = false;
                    }

                    didUserSeek = false;
                    isPlaying = false;

                    // After a pause caused by seeking, the icons are left alone.
                    if (!pausedFromSeek)
                        updateControlButtons(false);


                }

                @Override
                public void animationProgressCallback(long timeLeft, long animationDuration) {
                    updateTimeText((timeLeft - animationDuration) / 1000);
                }
            });

    }

    /**
     * isPlaying is cleared before pausePlayer because pausePlayer does not touch that flag.
     */
    public void onActivityPause() {
        MyUtility.clearKeepScreenOn((Activity) mContext);

        if (isPlaying) {
            isPlaying = false;
            pausePlayer(false);
        }
    }

    /**
     * Pauses only when a file with a positive duration is loaded. Unlike onActivityPause, it
     * leaves the keep-screen-on flag as it is.
     */
    public void onInterrupt() {
        if (isFileExist()) {
            if (getFileDuration() > 0) {
                if (isPlaying) {
                    isPlaying = false;
                    pausePlayer(false);
                }
            }
        }
    }

    /**
     * Starts only the progress animation; startPlaying starts the MediaPlayer right after calling
     * this.
     */
    private void play() {

        resetRecorder();
        initializeAnimation();

        // The bar is emptied just above. Posting the animation runs it on a later turn of the UI
        // thread, after that width change, using the full file duration.
        movingLayout.post(new Runnable() {
            @Override
            public void run() {

                animation.setDuration(getFileDuration());

                animation.animate();

            }
        });
    }

    /**
     * Saves the animator position through pause, then pauses the MediaPlayer without releasing it
     * so resumePlaying can restart it. Callers set isPlaying themselves.
     */
    public void pausePlayer(boolean pausedFromSeek) {

        this.pausedFromSeek = pausedFromSeek;
        pause();
        pausePlaying();
    }

    public void pause() {
        didUserSeek = false;

        if (animation != null) {
            if (animation.valueAnimator != null) {
                // The animator's elapsed time in milliseconds becomes the saved playback position
                // that resume and seeks start from.
                currentPlayingTime = animation.valueAnimator.getCurrentPlayTime();
                animation.valueAnimator.cancel();
                Log.i("", "the current playing time in pause is: " + currentPlayingTime);
            }
        }
    }

    /**
     * ValueAnimator.start begins from zero, so setCurrentPlayTime has to follow it to jump back to
     * the saved position.
     */
    public void resume() {
        if (animation != null) {
            if (animation.valueAnimator != null) {
                animation.valueAnimator.start();
                animation.valueAnimator.setCurrentPlayTime(currentPlayingTime);
            }
        }
    }

    public void resetRecorder() {

        updateControlButtons(false);
        ViewGroup.LayoutParams layoutParams = movingLayout.getLayoutParams();
        layoutParams.width = 0;
        movingLayout.setLayoutParams(layoutParams);
    }

    /**
     * Returns the same directory that setAudioFileName writes into, without creating it.
     */
    public static File getFileDirectory() {

        ContextWrapper cw = new ContextWrapper(MyUtility.appContext);

        return new File(cw.getDir(Constants.AUDIO, Context.MODE_PRIVATE).getPath() + "/audio");

    }

    /**
     * Returns to the not-loaded state: it releases the MediaPlayer, disables the play button,
     * hides the time and clears every position and seek flag. Both activate overloads begin with
     * this.
     */
    public void reset() {

        resetMediaPlayer();
        disablePlayButton();
        updateTimeText(0);
        recordTime.setVisibility(View.GONE);
        currentPlayingTime = 0;
        didUserSeek = false;
        pausedFromSeek = false;
        isPlaying = false;
        resetRecorder();
    }

    /**
     * Widens movingLayout to its parent's width, which is the look of a finished clip.
     */
    public void fillRecorder() {

        updateControlButtons(false);
        ViewGroup.LayoutParams layoutParams = movingLayout.getLayoutParams();
        layoutParams.width = parentLayout.getWidth();
        movingLayout.setLayoutParams(layoutParams);
    }

    /**
     * With updateTotal the text shows the full duration; without it, the text changes only at
     * position 0 with a known duration. getFileDuration returns -1 when there is no file, and -1 /
     * 1000 is 0 in integer division, so the text reads 00:00.
     */
    public void updateControlButtons(boolean updateTotal) {
        if (isPlaying)
            playPause.setImageResource(pauseIcon);
        else {

            playPause.setImageResource(playIcon);
        }

        if (updateTotal) {

            updateTimeText(getFileDuration() / 1000);

        } else {
            if (currentPlayingTime == 0 && getFileDuration() != 0) {
                // 2500 / 1000 is 2 in integer arithmetic before Math.ceil sees it, so a 2500 ms
                // clip shows 00:02.
                updateTimeText((long) Math.ceil(getFileDuration() / 1000));

            }
        }
    }

    /**
     * Toggles playback. From idle it starts at the beginning, after a swipe it plays from the
     * seeked point, and otherwise it resumes both the MediaPlayer and the animator. The
     * keep-screen-on flag follows the play state.
     */
    public void handlePlayPauseClick() {
        Log.parse("Player", "Handling the click ", "");
        if (isFileExist()) {

            if (getFileDuration() >= 0) {

                Log.parse("Player", "File exists and duration > 0 ", "");

                if (!isPlaying) {

                    isPlaying = true;
                    MyUtility.keepScreenOn((Activity) mContext);
                    if (currentPlayingTime == 0) {
                        startPlaying();
                    } else {
                        if (didUserSeek) {
                            playFromSeekedPosition();
                        } else {
                            resumePlaying();
                            resume();
                        }
                    }
                } else {
                    MyUtility.clearKeepScreenOn((Activity) mContext);
                    isPlaying = false;
                    pausePlayer(false);

                }

                updateControlButtons(false);
            }
        }
    }

    private void stopPlayingAndFillRecorder() {

        isPlaying = false;
        if (animation != null) {
            if (animation.valueAnimator != null)
                animation.valueAnimator.end();
        }
        fillRecorder();
        resetMediaPlayer();

    }

    /**
     * Formats whole seconds as mm:ss in UTC, so zones with offsets that are not whole hours do not
     * shift the minutes. For example, 75 gives 75500 ms and 01:15. Because input is whole seconds,
     * the 500 ms never changes the second shown. Only minutes and seconds appear, so 3700 s shows
     * as 01:40.
     */
    private void updateTimeText(long remainingTimeInSeconds) {

        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("mm:ss");
        df.setTimeZone(tz);


        String time = df.format(new Date((remainingTimeInSeconds * 1000) + 500));

        recordTime.setText(MyUtility.localizeDigits(time));
    }

    /**
     * Always builds a new MediaPlayer from audioFileName, prepares it synchronously and starts the
     * animation just before the audio. An IOException from setDataSource or prepare is only
     * logged.
     */
    private void startPlaying() {

        Log.parse("Player", "Starting to play ", "");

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
            mPlayer.prepare();
            // The listener is attached before start so that the end of this run is reported.
            if (completionListener != null)
                mPlayer.setOnCompletionListener(completionListener);

            play();

            mPlayer.start();

            if (mPlayer.isPlaying()) {

                Log.parse("Player", "Playing is success ", "");
            } else {

                Log.parse("Player", "Playing is failure ", "");
            }
        } catch (IOException e) {
            Log.parse("Player", "failed to prepare or start " + e.getCause() + " " + e.getMessage(), "");
            Log.e("", "prepare() failed " + e.getCause() + " " + e.getMessage());
        }
    }

    /**
     * Moves playing audio to the call route: it switches the speakerphone off, pauses, then
     * rebuilds the MediaPlayer with voice-call attributes at the bar's position. Does nothing
     * unless a player exists and is playing.
     */
    public void setPhoneCallMode() {

        if (mPlayer != null && isPlaying) {
            ((GeneralActivity) mContext).setSpeakerPhoneForMedia(false);
            pausePlayer(false);
            playFromPhone(true);
        }
    }

    /**
     * The reverse of setPhoneCallMode: speakerphone on and media attributes, again at the bar's
     * position.
     */
    public void setNormalMode() {

        if (mPlayer != null && isPlaying) {
            ((GeneralActivity) mContext).setSpeakerPhoneForMedia(true);
            pausePlayer(false);
            playFromPhone(false);
        }
    }

    public void pausePlaying() {
        if (mPlayer != null) {

            mPlayer.pause();
        }
    }

    /**
     * Restarts the existing paused MediaPlayer where it stopped. It creates no player, so after
     * reset or playingFinished it does nothing.
     */
    private void resumePlaying() {

        Log.i("", "the current resuming time is: " + getFileDuration() + " / " + currentPlayingTime);

        if (mPlayer != null)
            mPlayer.start();
    }

    /**
     * Plays from currentPlayingTime, reusing the paused MediaPlayer if there is one and otherwise
     * preparing a new one. The animation gets only the remaining time, so 2000 ms into an 8000 ms
     * clip gives 6000 ms. A prepare or seek failure ends in playingFinished.
     */
    private void playFromSeekedPosition() {

        Log.parse("Player", "Starting to play from seeked position ", "");

        // Set before preparing; the failure paths call playingFinished, which clears it again.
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

                playingFinished();
                Log.parse("Player", "failed to prepare or start seeked position " + e.getCause() + " " + e.getMessage(), "");
                Log.e("", "prepare() failed " + e.getStackTrace());
                return;
            }
        }

        initializeAnimation();

        if (completionListener != null)
            mPlayer.setOnCompletionListener(completionListener);

        animation.setDuration((int) (getFileDuration() - currentPlayingTime));
        movingLayout.post(new Runnable() {
            @Override
            public void run() {

                animation.animate();
            }
        });

        try {
            // seekTo takes milliseconds as an int, so the long position is narrowed here.
            mPlayer.seekTo((int) currentPlayingTime);
            mPlayer.start();
        } catch (IllegalArgumentException exception) {
            playingFinished();
        }

    }

    /**
     * Stops, resets and releases the player and drops the reference, so the next start has to
     * build a new one. It does nothing when there is no player.
     */
    public void resetMediaPlayer() {

        if (mPlayer != null) {

            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();

            mPlayer = null;
        }
    }

    /**
     * Rebuilds the MediaPlayer with call or media routing and resumes from the progress bar. The
     * position is the bar's share of the parent width times the duration, so a 300 px bar in a 600
     * px parent on a 10000 ms clip seeks to 5000 ms.
     */
    private void playFromPhone(boolean isPhoneCallMode) {

        // Resume from the position shown by the progress bar
        float ratio = ((float) movingLayout.getWidth() / (float) parentLayout.getWidth());
        long playingTime = (long) (ratio * getFileDuration());
        Log.i("", "the current playing time is: " + currentPlayingTime);
        isPlaying = true;

        resetMediaPlayer();

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(audioFileName);

            if (isPhoneCallMode) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .build();

                    mPlayer.setAudioAttributes(audioAttributes);
                } else {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
            } else {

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
            Log.i("", "prepare() failed " + e.getStackTrace());
            playingFinished();
            return;
        }

        if (completionListener != null)
            mPlayer.setOnCompletionListener(completionListener);

        // The animator resumes from the time pause saved, while the audio seeks to the bar-based
        // time below.
        resume();

        try {
            mPlayer.seekTo((int) playingTime);
            mPlayer.start();
        } catch (IllegalArgumentException e) {
            Log.i("", "prepare() failed " + e.getStackTrace());
            playingFinished();
        }

        // Redraws the pause icon, since isPlaying is now true.
        updateControlButtons(false);
    }

    /**
     * Returns the duration from AudioUtils, which callers treat as milliseconds, or -1 while no
     * file exists at audioFileName.
     */
    private int getFileDuration() {

        if (isFileExist()) {

            return AudioUtils.getFileDuration(audioFileName);
        } else {
            return -1;
        }
    }

    /**
     * The default completion handler and the failure paths of seeking and phone playback end here.
     * It shows the bar full, ends the animator, releases the player, and clears the position and
     * isPlaying so the next click starts over.
     */
    public void playingFinished() {
        Log.parse("Player", "Finished playing ", "");
        MyUtility.clearKeepScreenOn((Activity) mContext);

        fillRecorder();

        if (animation != null) {
            if (animation.valueAnimator != null)
                animation.valueAnimator.end();
        }

        resetMediaPlayer();

        currentPlayingTime = 0;
        isPlaying = false;
    }
}
