/*
 * Player is a view that downloads a recording, then plays it with play/pause, drag-to-seek and
 * speed changes, showing the remaining time and a bar whose width follows the playback position.
 * initialize(filepath) must run first: it builds the file, events, media and download handlers and
 * the seek listener, which download() and togglePlayPause() rely on. download() resets the view
 * and starts fetching, and the download callback moves recorderState to Loaded and prepares the
 * media. From there togglePlayPause, the seek listener and onPlaybackFinished move recorderState
 * between Loaded, Playing, Paused and Seeked, while ticks from the events handler arrive in
 * onTick2 to redraw the bar and the countdown.
 */
package com.lanlelor.android.media;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.lanlelor.android.basirly.GeneralActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PlayerManager;
import com.parse.ParseFile;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Player extends MediaView implements RecorderEventsHandler.RecorderTimerListener {

	/**
	 * One hour in milliseconds; updateTimeText shows "60:00" at or above this, because the "mm:ss"
	 * format would wrap back to "00:00" at an hour.
	 */
	private static long MAX_DURATION = 60 * 60 * 1000;
	private DonutProgress						donutProgress;

	private ViewGroup							mainLayout;

	private ViewGroup							movingLayout;

	private ViewGroup							background;

	private ViewGroup							motherLayout;

	private ProgressBar							loader;

	private TextView							timeText;

	private TextView							speedText;
	
	private ImageView							playPauseButton;

	private ImageView							shareButton;

	private RecorderMediaUtils					mediaUtils;

	private RecorderEventsHandler				eventsHandler;

	private RecorderFileHandler					fileHandler;

	private RecorderFileDownloadHandler			fileDownloadHandler;

	/**
	 * Placeholder of 60 s; replaced by fileHandler.getDuration() once the download completes.
	 */
	private int									duration			= 60 * 1000;

	private int									idleImageRes		= 0;

	private int									playingImageRes		= 0;

	private int									pausedImageRes		= 0;

	private int									backgroundColor		= android.R.color.white;

	private int									idleColor			= android.R.color.white;

	private int									speedColor			= android.R.color.white;

	/**
	 * Drives both updateControls and the togglePlayPause transitions; the seek listener and the
	 * download callback also write it.
	 */
	private RecorderState						recorderState		= RecorderState.Idle;

	private Context								context;

	private ImageView							tipButton;

	private PlayerActionHelper					actionHelper;

	private int									speedTextColor		= android.R.color.white;

	/**
	 * Added before formatting so seconds round to nearest instead of truncating, e.g. 4,600 ms +
	 * 500 = 5,100 ms shows "00:05".
	 */
	private long								timeOffset			= 500;
	private MediaPlayer.OnCompletionListener	completionListener;

	private PlayerManager playerManager;

	/**
	 * Handed to RecorderFileDownloadHandler in initialize; progress values are percentages shown
	 * on the donut.
	 */
	private FileDownloadCallBack				downloadCallback	= new FileDownloadCallBack() {

																		@Override
																		public void onDownloadProgress(Integer progress) {
																			donutProgress.setProgress(progress);
																		}

																		@Override
																		public void onDownloadFailed() {

																		}

																		@Override
																		public void onDownloadComplete() {
																			// The manager is told the player is loaded before
																			// this view switches its own state and controls.
																			if (playerManager != null) {
																				playerManager.onPlayerLoaded(Player.this);
																			}
																			donutProgress.setVisibility(INVISIBLE);
																			// recorderState must be Loaded before updateControls
																			// so the play button is enabled and shows the idle
																			// image.
																			recorderState = RecorderState.Loaded;
																			updateControls();
																			setWidthOfMovingLayout(1);
																			// Duration is read only now, after the file exists,
																			// and passed to mediaUtils before prepare().
																			duration = fileHandler.getDuration();
																			mediaUtils.setDuration(duration);
																			updateTimeText(duration);
																			mediaUtils.prepare();
																		}
																	};

	/**
	 * Views are inflated here, but initialize(filepath) must still be called before downloading or
	 * playing.
	 */
	public Player(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public void setmContext(Context context) {
		this.context = context;
	}

	/**
	 * All colour arguments are resource ids resolved through getResources; setSpeedTextColor must
	 * be called before this, because speedTextColor is read here.
	 */
	public void setColors(int idleImageRes, int playingImageRes, int pausedImageRes, int backgroundColor, int speedColor) {
		this.idleImageRes = idleImageRes;
		this.playingImageRes = playingImageRes;
		this.pausedImageRes = pausedImageRes;
		this.backgroundColor = backgroundColor;


		movingLayout.setBackgroundColor(getResources().getColor(backgroundColor));

		// A rounded rectangle in the background colour, used as the speed label's background.
		GradientDrawable bgShape = new GradientDrawable();
		bgShape.setColor(getResources().getColor(backgroundColor));
		bgShape.setCornerRadius(getResources().getDimension(R.dimen.speed_back_color));
		speedText.setBackground(bgShape);

		speedText.setTextColor(getResources().getColor(speedTextColor));
		donutProgress.setFinishedStrokeColor(ContextCompat.getColor(context, speedColor));
		donutProgress.setTextColor(ContextCompat.getColor(context, speedColor));
		shareButton.setImageResource(pausedImageRes);
		this.speedColor = speedColor;
		timeText.setTextColor(getResources().getColor(speedColor));
	}

	/**
	 * height is a dimension resource id; it is applied to both background and movingLayout so the
	 * progress bar covers the background exactly.
	 */
	public void applyTheme(int backgroundColor, int height, int backgroundOld) {
		motherLayout.setBackground(ContextCompat.getDrawable(context, backgroundOld));
		ViewGroup.LayoutParams params = background.getLayoutParams();
		params.height = (int) context.getResources().getDimension(height);
		background.setLayoutParams(params);

		params = movingLayout.getLayoutParams();
		params.height = (int) context.getResources().getDimension(height);
		movingLayout.setLayoutParams(params);

		background.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
	}

	public void setSpeedTextColor(int speedTextColor) {
		this.speedTextColor = speedTextColor;
	}

	public void showGiftTip(ArrayList gifts, String selectedStickerUrl, UserNotificationAdapterObject message) {
		this.actionHelper.showGiftTip(gifts, selectedStickerUrl, message);
	}

	/**
	 * Listener callback from the events handler: bar width is position / duration, e.g. 15,000 /
	 * 60,000 = 0.25 of the width; while Playing the countdown comes from the media player
	 * position, otherwise from the handler's remaining value.
	 */
	@Override
	public void onTick2(float arg0, long remaining) {
		Log.debug("Remaining", "the remaining time is: " + arg0 + " " + remaining);
		if (mediaUtils.getMediaPlayer() != null) {
			setWidthOfMovingLayout((float) mediaUtils.getMediaPlayer().getCurrentPosition() / (float) fileHandler.getDuration());
			if (recorderState == RecorderState.Playing) {
				updateTimeText(fileHandler.getDuration() - mediaUtils.getMediaPlayer().getCurrentPosition());
				Log.debug("Remaining", "the onti time is: " + fileHandler.getDuration() + " " + remaining);
			} else {
				updateTimeText(remaining);
			}
		}

	}

	public RecorderFileHandler getRecorderFileHandler() {
		return this.fileHandler;
	}

	@Override
	public RecorderState getRecorderState() {
		return recorderState;
	}

	public ImageView getShareButton() {
		return shareButton;
	}

	public ImageView getTipButton() {
		return tipButton;
	}

	/**
	 * Always resets first; a null or empty name leaves the player Idle without downloading.
	 */
	public void download(String name, ParseFile file) {
		reset();
		if (name != null && name.length() > 0) {
			fileDownloadHandler.download(context, name, file, fileHandler);
			donutProgress.setVisibility(View.VISIBLE);
			donutProgress.setProgress(0);
			recorderState = RecorderState.Downloading;
		}
	}

	/**
	 * stop everything and go back to the idle state
	 */
	public void reset() {
		// Null checks let reset run before initialize; the views already exist from the
		// constructor.
		if (mediaUtils != null)
			mediaUtils.stop();
		if (eventsHandler != null)
			eventsHandler.stop();
		recorderState = RecorderState.Idle;
		updateControls();
		updateTimeText(0);
		// updateTimeText makes the text visible, so it has to be hidden after that call.
		timeText.setVisibility(INVISIBLE);
		setWidthOfMovingLayout(0);
		if (playerManager != null)
			playerManager.onPlayerReset(this);
	}

	@Override
	public void onFinish() {
		onPlaybackFinished();
	}

	/**
	 * Disable the button to start playing records (always the case if not
	 * inited)
	 */
	public void disablePlayButton() {
		// Dimmed and without a click listener, so taps do nothing.
		playPauseButton.setAlpha(0.3f);
		playPauseButton.setOnClickListener(null);
	}

	/**
	 * Enable the button to start playing records
	 */
	public void enablePlayButton() {
		playPauseButton.setAlpha(1f);
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks go to the PlayerManager rather than toggling directly, so
				// setPlayerManager must be called before the button is enabled and tapped.
				playerManager.onPlayClicked(Player.this);
			}
		});
	}

	public void setPlayerManager(PlayerManager playerManager) {
		this.playerManager = playerManager;
	}

	public void setCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	/**
	 * enable the share button
	 * 
	 * @param url
	 */
	public void setPlayerShareUrl(final String url) {
		actionHelper.setShareUrl(url);

	}

	/**
	 * percent is a fraction of mainLayout's width, e.g. 0.5 with an 800 px layout gives 400 px;
	 * the change is posted to mainLayout's queue and reads the width when it runs.
	 */
	public void setWidthOfMovingLayout(final float percent) {
		mainLayout.post(new Runnable() {

			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) movingLayout.getLayoutParams();
				params.width = (int) (percent * mainLayout.getWidth());
				movingLayout.setLayoutParams(params);

			}
		});

	}

	/**
	 * Resets the countdown from the player's real position, e.g. 60,000 − 20,000 = 40,000 ms
	 * remaining, so it matches after a pause or a speed change.
	 */
	private void syncEventsProgress() {
		eventsHandler.syncRemaining(fileHandler.getDuration() - mediaUtils.getMediaPlayer().getCurrentPosition());
	}

	/**
	 * "0.#" with English symbols always uses a dot: a speed of 1.5 shows "1.5" and 2.0 shows "2".
	 */
	private void updateSpeedText() {
		if (mediaUtils != null)
			speedText.setText(getContext().getString(R.string.player_speed, new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
					.format(RecorderMediaUtils.getSpeed())));
	}

	/**
	 * Always makes the text visible; the value is formatted as a Date in UTC so the milliseconds
	 * map to minutes and seconds with no zone offset.
	 */
	private void updateTimeText(long milliseconds) {
		timeText.setVisibility(VISIBLE);
		if (milliseconds + timeOffset >= MAX_DURATION) {
			timeText.setText(MyUtility.localizeDigits("60:00"));
		} else {
			TimeZone timeZone = TimeZone.getTimeZone("UTC");
			DateFormat formatter = new SimpleDateFormat("mm:ss", MyUtility.getLocaleFor(MyUtility.getCurrentLanguageId()));
			formatter.setTimeZone(timeZone);
			String showtime = formatter.format(new Date(milliseconds + timeOffset));
			Log.debug("Time", "the time text is: " + milliseconds + " " + showtime + " " + MyUtility.localizeDigits(showtime));

			if (!showtime.equals(timeText.getText().toString()))
				timeText.setText(MyUtility.localizeDigits(showtime));
		}
	}

	/**
	 * Built from the static application context, so it can be called without a Player instance.
	 */
	public static File getFileDirectory() {
		ContextWrapper cw = new ContextWrapper(MyUtility.appContext);
		return new File(cw.getDir(Constants.DIRECTORY_NAME, Context.MODE_PRIVATE)
				.getPath()
				+ "/" + Constants.SUBDIRECTORY_NAME);
	}
	/**
	 * Only non-directories are deleted here, so the directory tree itself is left in place, empty.
	 */
	public static void deleteRecursively(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursively(child);
			}
		}

		if (!fileOrDirectory.isDirectory())
			fileOrDirectory.delete();
	}

	/**
	 * set everything to the initial status(no data, idle)
	 *
	 * @param filepath
	 *            : path to the file to play
	 */
	public void initialize(String filepath) {

		// Each call replaces all handlers; setCompletionListener must be called before this, since
		// its value is handed to mediaUtils only here.
		fileHandler = new RecorderFileHandler(filepath);

		eventsHandler = new RecorderEventsHandler();
		// Registers this view so ticks reach onTick2 and the end reaches onFinish.
		eventsHandler.setListener(this);
		// The context is cast to Activity, so the player must live in an Activity.
		mediaUtils = new RecorderMediaUtils((Activity) context, this);
		mediaUtils.setFileHandler(fileHandler);
		mediaUtils.setCompletionListener(completionListener);
		updateSpeedText();
		fileDownloadHandler = new RecorderFileDownloadHandler(downloadCallback);
		// Touches on the main layout become seek fractions of the whole width.
		mainLayout.setOnTouchListener(new RecorderSeekListener(this, mediaUtils) {

			@Override
			public void onSeekMoved(float newPercent) {
				// do final time/displays update consequently after moving
				// finger on screen, do not udpate count back otherwise
				if (newPercent >= 0 && newPercent <= 1) {
					// While dragging only the text changes, showing time remaining: 60,000 ms at
					// 0.25 gives 45,000; fractions outside 0..1 are ignored.
					updateTimeText((long) (fileHandler.getDuration() * (1 - newPercent)));
				}
			}

			private void seekTo(long milliseconds) {

				// At the very end the text shows the full duration, the same as the Loaded
				// display.
				if (milliseconds == fileHandler.getDuration()) {
					updateTimeText(fileHandler.getDuration());
				} else {
					updateTimeText(fileHandler.getDuration() - milliseconds);
				}
				// The events handler is stopped and repositioned before anything restarts from the
				// new point.
				eventsHandler.stop();
				eventsHandler.seekTo(milliseconds);
				// State is still Playing here because onTouch only paused the handlers, so
				// playback restarts from the seek point; when not playing, the state becomes
				// Loaded at the end or Seeked elsewhere so the next toggle starts from the right
				// place.
				if (recorderState == RecorderState.Playing) {
					if (milliseconds == 0) {
						eventsHandler.start(fileHandler.getDuration());
						mediaUtils.play(true, 0, false);
					} else {
						eventsHandler.startFrom(fileHandler.getDuration(), (int) eventsHandler.getPosition());
						mediaUtils.play(false, (int) eventsHandler.getPosition(), false);
					}
				} else {
					if (milliseconds == fileHandler.getDuration())
						recorderState = RecorderState.Loaded;
					else
						recorderState = RecorderState.Seeked;
				}

			}

			@Override
			public void onSeekReleased(float newPercent, boolean success) {
				// The fraction maps linearly to time, e.g. 0.5 of 60,000 ms gives 30,000 ms.
				long milliseconds = (long) (fileHandler.getDuration() * newPercent);
				seekTo(milliseconds);

			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pauses the handlers without changing recorderState, which is what lets seekTo
				// resume playback on release.
				if (recorderState == RecorderState.Playing) {
					// temporary pause events handler and media player
					stopPlaybackHandlers();
				}
				return super.onTouch(v, event);
			}
		});

	}

	public void initViews() {
		// The context must be a GeneralActivity, because its loader is handed to the action helper
		// below.
		View.inflate(context, R.layout.widget_player, this);
		mainLayout = (ViewGroup) findViewById(R.id.recorder_main_layout);
		background = ((ViewGroup) findViewById(R.id.player_background));
		motherLayout = (ViewGroup) findViewById(R.id.mother_layout);
		movingLayout = (ViewGroup) findViewById(R.id.recorder_moving_layout);
		timeText = (TextView) findViewById(R.id.recorder_time);
		timeText.setVisibility(INVISIBLE);
		loader = (ProgressBar) findViewById(R.id.player_loader);
		loader.setVisibility(INVISIBLE);
		donutProgress = (DonutProgress) findViewById(R.id.loader_donut_progress);
		donutProgress.setVisibility(INVISIBLE);
		playPauseButton = (ImageView) findViewById(R.id.recorder_play_pause);
		speedText = (TextView) findViewById(R.id.recorder_speed);
		shareButton = (ImageView) findViewById(R.id.player_share);
		tipButton = (ImageView) findViewById(R.id.player_tip);

		this.actionHelper = new PlayerActionHelper(context, shareButton, tipButton, ((GeneralActivity)context).loader);

		speedText.setOnClickListener(this::onSpeedClicked);
		// recorderState is Idle here, so the play button starts disabled.
		updateControls();
	}

	/**
	 * Requires initialize; the countdown is re-synced because the speed change alters how
	 * remaining time advances.
	 */
	private void onSpeedClicked(View view) {
		mediaUtils.changeSpeed();
		syncEventsProgress();
		updateSpeedText();
	}

	/**
	 * Pause the playback if it's running. Else do nothing.
	 */
	public void pauseIfPlaying() {
		if (recorderState == RecorderState.Playing) {
			togglePlayPause();
		}
	}

	/**
	 * stop the playback events handlers and pause the media player
	 */
	public void stopPlaybackHandlers() {
		// Only pauses; callers decide the new recorderState.
		eventsHandler.pause();
		mediaUtils.pause();
	}

	/**
	 * (the UI button action for play/pause)
	 */
	public void togglePlayPause() {

		// Loaded starts from zero with the full duration as the countdown.
		if (recorderState == RecorderState.Loaded) {
			eventsHandler.start(fileHandler.getDuration());
			
			recorderState = RecorderState.Playing;
			mediaUtils.play(true, 0, false);
		} else /* play -> pause */if (recorderState == RecorderState.Playing) {
			recorderState = RecorderState.Paused;
			stopPlaybackHandlers();
		} else /* pause -> play */if (recorderState == RecorderState.Paused) {
			/*
			 * if the playing is just paused ; simply resume
			 */
			if (mediaUtils.getMediaPlayer() == null) {
				// With no media player a paused player falls back to Loaded and returns before
				// updateControls runs.
				recorderState = RecorderState.Loaded;
				return;
			} else {
				recorderState = RecorderState.Playing;
				// catch up the difference, and resume handlers
				syncEventsProgress();

				mediaUtils.resume();
			}
		} else /* seeked -> play */if (recorderState == RecorderState.Seeked) {
			// Seeked resumes from the position stored in the events handler by the seek listener.
			eventsHandler.startFrom(fileHandler.getDuration(), (int) eventsHandler.getPosition());

			recorderState = RecorderState.Playing;
			mediaUtils.play(false, (int) eventsHandler.getPosition(), false);
		}
		updateControls();
	}

	/**
	 * Acts only while Playing and leaves recorderState unchanged; the countdown is re-synced from
	 * the player position after play() is called.
	 */
	public void pausePlayback() {
		if (recorderState == RecorderState.Playing) {
			stopPlaybackHandlers();
			mediaUtils.play(true, mediaUtils.getMediaPlayer().getCurrentPosition(), false);
			syncEventsProgress();
		}
	}

	/**
	 * stop the playback, restart it
	 */
	public void stopPlayback() {
		// Same steps as pausePlayback except that play() receives true as its last argument.
		if (recorderState == RecorderState.Playing) {
			stopPlaybackHandlers();
			mediaUtils.play(true, mediaUtils.getMediaPlayer().getCurrentPosition(), true);
			syncEventsProgress();
		}
	}

	/**
	 * update the state of the buttons/images
	 */
	public void updateControls() {
		// Playing and Paused change only the image and speed label, not the button's listener;
		// Seeked and Downloading match no branch and keep the current controls.
		if (recorderState == RecorderState.Idle) {
			disablePlayButton();
			speedText.setVisibility(View.GONE);
			playPauseButton.setImageResource(idleImageRes);
		} else {
			if (recorderState == RecorderState.Loaded) {
				enablePlayButton();
				playPauseButton.setImageResource(idleImageRes);
				speedText.setVisibility(View.GONE);
			} else if (recorderState == RecorderState.Playing) {
				playPauseButton.setImageResource(playingImageRes);
				speedText.setVisibility(View.VISIBLE);
			} else if (recorderState == RecorderState.Paused) {
				playPauseButton.setImageResource(idleImageRes);
				speedText.setVisibility(View.GONE);
			}
		}
		updateSpeedText();
	}

	/**
	 * Reached through onFinish from the events handler; returning to Loaded with a full bar and
	 * the total time lets the next tap replay from the start.
	 */
	public void onPlaybackFinished() {
		Log.info("Player", "Finished playing ", "");
		MyUtility.clearKeepScreenOn((Activity) context);
		setWidthOfMovingLayout(1);
		mediaUtils.stop();
		recorderState = RecorderState.Loaded;
		updateControls();
		updateTimeText(fileHandler.getDuration());
	}
}
