/*
 * Handles the answering side of an incoming video call. onCreate reads the call from the intent,
 * starts ringing, vibration and a no-answer timeout, and shows a local camera preview. Answering
 * runs a permission check and then joinCall, whose reply supplies the session id and token for
 * connectSession. Once the OpenTok session connects, the local camera is published and the first
 * remote stream is subscribed. The flags connected, subscriberConnected, errorReported and
 * callEnded are shared by all callbacks: endCall is the common teardown, runs its body once per
 * activity, and picks decline, complete, busy or missed reporting from those flags and its
 * arguments; pushes and phone-state changes reach update and can end the call.
 */
package com.lanlelor.android.basirly;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Rational;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanlelor.android.debug.DebugUtils;
import com.lanlelor.android.model.ProfCallMeBackViewModel;
import com.lanlelor.android.raw.BuildExtensions;
import com.lanlelor.android.raw.VideoCallObject;
import com.lanlelor.android.raw.database.AppLoggingTags;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.raw.listeners.VideoCallCallback;
import com.lanlelor.android.utils.CallLogUtils;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MediaUtils;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PermissionUtils;
import com.lanlelor.android.utils.PhoneCallDetectionUtils;
import com.lanlelor.android.utils.PhoneCallObservable;
import com.lanlelor.android.utils.PushObservable;
import com.lanlelor.android.utils.TokCallUtils;
import com.lanlelor.android.utils.calls.CallAudioManager;
import com.lanlelor.android.utils.calls.CallNotificationUtils;
import com.lanlelor.android.utils.calls.CustomAudioDriverTok;
import com.lanlelor.android.utils.calls.TokProxyUtils;
import com.lanlelor.android.utils.calls.TokSessionUtils;
import com.lanlelor.android.widgets.SurfaceViewWithCamera;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import compat.PipParamsFactory;

/**
 * Implements the session, connection, publisher and subscriber listeners itself, so every OpenTok
 * callback lands on this activity and works on the same shared fields; update extends the parent's
 * observer callback.
 */
public class ProfVideoCallActivity extends CallsParentActivity
        implements Session.SessionListener, Session.ConnectionListener, PublisherKit.PublisherListener, SubscriberKit.SubscriberListener {

    /**
     * Main-thread handler for the controls and system-bar runnables; showControls and hideControls
     * each remove the other's pending runnable from it before posting their own.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by hideControls with a 300 ms delay to enter sticky immersive mode once the controls
     * are gone; showControls removes it when the controls come back before it has run.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            fullscreenContainer.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    // Keep the layout stable so that the content doesn't resize
                    // when the system bars hide and show.
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    /**
     * Posted by showControls 300 ms after the bars are made visible again; hideControls removes
     * it, so a quick hide after a show does not bring the controls back.
     */
    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Show the controls on the video.
            fullscreenControls.setVisibility(View.VISIBLE);
        }
    };
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Hide the buttons and controls on the call
            hideControls();
        }
    };
    private TextView userNameView;
    private Session session;
    private Publisher publisher;
    private Subscriber subscriber;
    private String sessionId;
    private String token;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    /**
     * Set true when the join request succeeds and again when the session connects; cleared on
     * session disconnect or session error. endCall uses it to choose between the complete/decline
     * reporting of an answered call and the declined, busy or missed reporting of an unanswered
     * one, and the timeout runnable does nothing while it is set.
     */
    private boolean connected = false;
    private boolean subscriberConnected = false;
    /**
     * Guards the three onError callbacks so that only the first session, publisher or subscriber
     * error is logged, reported and acted on; reset to false in onCreate.
     */
    private boolean errorReported = false;
    private TextView loadingView;
    /**
     * One-shot flag: onResume schedules the answer notification only on the first resume.
     */
    private boolean showAnswerNotification = true;
    private FloatingActionButton hangFab;
    private FloatingActionButton answerFab;
    private ImageView switchCameraButton;
    private ImageView audioMuteButton;
    private ImageView videoMinimizeButton;
    private ImageView bluetoothButton;

    // call info
    private long timeoutMillis = 80000;
    /**
     * Passed to every CallLogUtils call; nothing in this class changes it from false.
     */
    private boolean logFlag = false;
    private ParseObject userObject;
    private String callId;
    private TextView callStateView;
    private ViewGroup hangupLayout;
    private ViewGroup answerLayout;
    private String callerId;
    private FrameLayout publisherContainer;
    private FrameLayout subscriberContainer;
    private View fullscreenControls;
    private ViewGroup fullscreenContainer;
    private SurfaceViewWithCamera cameraView;
    private boolean controlsVisible;
    private Vibrator vibrator;
    /**
     * Set by the first endCall, so later calls return at once. onCreate also sets it when there is
     * no call to show, which turns the endCall from onDestroy into a no-op. The join callbacks
     * check it so that a reply arriving after the call ended is dropped.
     */
    private boolean callEnded = false;
    /**
     * True while publisherContainer holds the publisher's view and subscriberContainer holds the
     * subscriber's; swapVideoViews flips it after exchanging the views.
     */
    private boolean publisherInMainView = true;
    /**
     * Counts switch-camera taps, and its parity picks the lens. Starting from 0, the first tap
     * selects the back camera, the second the front, and the third the back again.
     */
    private int cameraIndex = 0;

    // indicates whether a video stream is received or not,
    // so we know when to display bluetooth button
    private boolean streamReceived = false;

    /**
     * Starts the app's launcher entry as a main/launcher intent without finishing this activity;
     * onBackPressed uses it to show the app while the call activity stays alive.
     */
    private void launchSplash() {
        Intent intent = new Intent(this, Splash.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(intent);
    }

    // called when we start to publish our own stream
    private void publishStream() {
        // The publisher view is added to publisherContainer and set on top before session.publish,
        // so the local video is layered above the subscriber's surface. It is only called from
        // onConnected, so the session is already connected.
        publisher = new Publisher.Builder(this).build();
        setPublisherOnTop(true);
        publisher.setPublisherListener(this);
        publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        publisherContainer.addView(publisher.getView());
        session.publish(publisher);
        CallLogUtils.logCall(AppLoggingTags.PUBLISHING, callId, sessionId, token, userObject, logFlag);
    }

    // releases the camera preview so that the camera can be used by the OpenTok publisher
    private void releaseCamera() {
        if (cameraView != null) {
            cameraView.stopPreview();
            fullscreenContainer.removeView(cameraView);
        }
    }

    private void startIncomingAlert() {
        // Millisecond durations: start at once, vibrate for 1200 ms, then pause for 300 ms.
        long[] pattern = new long[]{0, 1200, 300};
        // Start without a delay
        // Each element then alternates between vibrate, sleep, vibrate, sleep...
        if (Build.VERSION.SDK_INT >= 26) {
            // Repeat index 1 loops over the 1200 ms vibration and the 300 ms pause, skipping the
            // zero start delay after the first pass; it runs until stopAlert cancels the vibrator.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 1));
        } else {
            // Below API 26 the array form is used and repeats from index 0; because the first
            // delay is zero, the cycle is the same.
            vibrator.vibrate(pattern, 0);
        }

        // The ringtone is skipped when the phone is silent, but the vibration still runs.
        if (!MyUtility.isPhoneSilent())
            MediaUtils.playRingtone(this);
    }

    // sets whether the publisher's GL view is drawn on top of other surfaces
    private void setPublisherOnTop(boolean isOnTop) {
        // Z-order is only changed when the SDK's view is a GLSurfaceView; any other view type is
        // left as it is.
        if (publisher.getView() instanceof GLSurfaceView)
            ((GLSurfaceView) publisher.getView()).setZOrderOnTop(isOnTop);
    }

    /**
     * Does the same as setPublisherOnTop for the remote view; subscriber must already exist.
     */
    private void setSubscriberOnTop(boolean isOnTop) {
        if (subscriber.getView() instanceof GLSurfaceView)
            ((GLSurfaceView) subscriber.getView()).setZOrderOnTop(isOnTop);
    }

    // Schedules the show controls runnable to run on a delay.
    private void showControls() {

        // Lets the layout extend under the status and navigation bars while making the bars
        // visible again, replacing the immersive flags set by hideSystemUiRunnable.
        fullscreenContainer.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsVisible = true;

        // Dropping a pending immersive switch keeps a show that follows a hide within 300 ms from
        // being undone.
        mainHandler.removeCallbacks(hideSystemUiRunnable);
        mainHandler.postDelayed(showControlsRunnable, 300);
    }

    private void stopAlert() {
        vibrator.cancel();
        MediaUtils.stopRingtone();
    }

    // called when we recieve a stream from the subscriber
    private void subscribeStream(Stream stream) {

        // Only the first remote stream is subscribed; later streams keep the existing subscriber
        // and are only logged.
        if (subscriber == null) {
            subscriber = new Subscriber.Builder(this, stream).build();
            subscriber.setSubscriberListener(this);
            subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_FIT, BaseVideoRenderer.STYLE_VIDEO_FILL);
            session.subscribe(subscriber);
            subscriberContainer.addView(subscriber.getView());
        }
        CallLogUtils.logCall(AppLoggingTags.SUBSCRIBING, callId, sessionId, token, userObject, logFlag);
    }

    //==============================================================================================
    //                                          Layout
    //==============================================================================================

    private void applyNormalLayout() {
        if (publisherContainer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) publisherContainer.getLayoutParams();
            // Restores the full-size publisher box at the top of the parent and the normal status
            // text size, undoing applyPipLayout. It does nothing before initViews has set the
            // containers.
            layoutParams.height = (int) getResources().getDimension(R.dimen.publisher_container_height);
            layoutParams.width = (int) getResources().getDimension(R.dimen.publisher_container_width);
            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.publisher_container_margin_top);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            // A rule subject of 0 removes the ALIGN_PARENT_BOTTOM rule that applyPipLayout added,
            // so only the top rule positions the box.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            publisherContainer.setLayoutParams(layoutParams);
            loadingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.call_state_text_size));
            callStateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.call_state_text_size));
        }
    }

    //==============================================================================================
    //                                    Call Controls - Actions
    //==============================================================================================

    private void toggleControls() {

        // controlsVisible decides the direction. It is updated at once by showControls and
        // hideControls, even though showing the controls is delayed by 300 ms.
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void toggleAudioMute() {

        if (session != null && publisher != null) {
            // The publisher's audio-publish state decides the toggle and the icon follows it;
            // nothing happens before a session and publisher exist.
            if (publisher.getPublishAudio()) {
                audioMuteButton.setImageResource(R.drawable.muted_audio_off);
                publisher.setPublishAudio(false);
            } else {
                audioMuteButton.setImageResource(R.drawable.video_mute_audio);
                publisher.setPublishAudio(true);
            }
        }
    }

    private void toggleAudioRoute() {
        // Routes away from Bluetooth when it is active, and to Bluetooth otherwise. From API 31
        // the fallback follows isSpeakerPreferred; below that, a connected wired headset selects
        // the earpiece and otherwise the speaker is used. Example: below API 31, with Bluetooth
        // active and no wired headset, a tap routes to the speaker and shows the off icon.
        if (BuildExtensions.isAtLeastS()) {
            if (CallAudioManager.Companion.getInstance().isBluetoothActive()) {
                if (CallAudioManager.Companion.getInstance().isSpeakerPreferred()) {
                    CallAudioManager.Companion.getInstance().routeToSpeaker();
                    updateBluetoothIcon(CallAudioManager.AudioDeviceState.SPEAKER);

                } else {
                    CallAudioManager.Companion.getInstance().routeToEarpiece();
                    updateBluetoothIcon(CallAudioManager.AudioDeviceState.EARPIECE);

                }
            } else {
                CallAudioManager.Companion.getInstance().routeToBluetooth();
                updateBluetoothIcon(CallAudioManager.AudioDeviceState.BLUETOOTH);
            }
        } else {
            if (CallAudioManager.Companion.getInstance().isBluetoothActive()) {
                if (CallAudioManager.Companion.getInstance().isWiredHeadsetConnected()) {
                    CallAudioManager.Companion.getInstance().routeToEarpiece();
                    updateBluetoothIcon(CallAudioManager.AudioDeviceState.EARPIECE);
                } else {
                    CallAudioManager.Companion.getInstance().routeToSpeaker();
                    updateBluetoothIcon(CallAudioManager.AudioDeviceState.SPEAKER);
                }
            } else {
                CallAudioManager.Companion.getInstance().routeToBluetooth();
                updateBluetoothIcon(CallAudioManager.AudioDeviceState.BLUETOOTH);
            }
        }
    }

    private void switchCamera() {

        if (session != null && publisher != null) {
            // Even counts select the back lens and odd counts the front. The count only increases
            // when a session and publisher exist, so taps before the connection do not shift the
            // order.
            if (cameraIndex % 2 == 0) {
                publisher.setCameraId(Integer.parseInt(findCameraIdFacing(CameraCharacteristics.LENS_FACING_BACK)));
            } else {
                publisher.setCameraId(Integer.parseInt(findCameraIdFacing(CameraCharacteristics.LENS_FACING_FRONT)));
            }
            cameraIndex++;
        }
    }

    private void swapVideoViews() {

        // Swapping needs both views, so taps on the small container before the remote stream
        // arrives do nothing.
        if (subscriber != null && publisher != null) {
            // Both containers are emptied first because a view can have only one parent, and
            // adding a view that is still attached elsewhere throws.
            publisherContainer.removeAllViews();
            subscriberContainer.removeAllViews();

            // The view moved into the small publisherContainer is set on top so that it draws over
            // the full-size one.
            if (publisherInMainView) {
                if (publisher != null) {
                    setPublisherOnTop(false);
                    subscriberContainer.addView(publisher.getView());
                }
                if (subscriber != null) {
                    setSubscriberOnTop(true);
                    publisherContainer.addView(subscriber.getView());
                }

                publisherInMainView = false;
            } else {
                if (subscriber != null) {
                    setPublisherOnTop(true);
                    subscriberContainer.addView(subscriber.getView());
                }
                if (publisher != null) {
                    setSubscriberOnTop(false);
                    publisherContainer.addView(publisher.getView());
                }
                publisherInMainView = true;
            }
        }
    }

    /**
     * Resize the layout to match PipMode
     */
    private void applyPipLayout() {
        // Shrinks the publisher box for the picture-in-picture window, pins it to the bottom edge
        // and uses smaller status text; applyNormalLayout reverses each of these settings.
        if (publisherContainer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) publisherContainer.getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(R.dimen.publisher_container_pip_height);
            layoutParams.width = (int) getResources().getDimension(R.dimen.publisher_container_pip_width);
            layoutParams.rightMargin = 0;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            publisherContainer.setLayoutParams(layoutParams);
            loadingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.call_state_text_size_small));
            callStateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.call_state_text_size_small));
        }
    }

    //==============================================================================================
    //                                         Bluetooth
    //==============================================================================================

    // Sets the bluetooth button icons depending on the route that is active
    private void updateBluetoothIcon(CallAudioManager.AudioDeviceState selectedDevice) {

        // Only BLUETOOTH shows the active icon; enum values not listed here leave the icon
        // unchanged.
        switch (selectedDevice) {

            case BLUETOOTH:
                bluetoothButton.setImageResource(R.drawable.shape_bluetooth_on);
                break;
            case EARPHONE:
            case SPEAKER:
            case EARPIECE:
                bluetoothButton.setImageResource(R.drawable.shape_bluetooth_off_video);
                break;
        }
    }

    //==============================================================================================
    //                                Permissions - Connection
    //==============================================================================================

    private boolean checkPermissions() {

        // When permissions are missing, this starts the system request with code 124 and returns
        // false, so the answer continues in onRequestPermissionsResult rather than in the caller.
        if (PermissionUtils.hasVideoCallPermissions(this)) {
            return true;
        } else {
            PermissionUtils.requestVideoCallPermissions(this, 124);
        }
        return false;
    }

    private void cancelTimeout() {

        // removeCallbacksAndMessages(null) also clears anything else posted to this handler. The
        // handler is null until startTimeout has run, and then nothing is cancelled.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Unpublishing comes before disconnect while the session is still live. Capture is then
     * stopped and both listeners are detached, so the SDK no longer delivers publisher or
     * subscriber callbacks to this activity. Each step is skipped when its object is null.
     */
    private void cleanupSession() {

        if (session != null) {
            if (publisher != null) {
                session.unpublish(publisher);
            }
            session.disconnect();
        }

        if (publisher != null) {
            publisher.getCapturer().stopCapture();
            publisher.setPublisherListener(null);
        }

        if (subscriber != null) {
            subscriber.setSubscriberListener(null);
        }
    }

    /**
     * The controls disappear at once, and the system bars are hidden 300 ms later by
     * hideSystemUiRunnable. A pending showControlsRunnable is removed so it cannot reopen the
     * controls.
     */
    private void hideControls() {
        if (fullscreenControls != null)
            fullscreenControls.setVisibility(View.GONE);

        controlsVisible = false;

        mainHandler.removeCallbacks(showControlsRunnable);
        mainHandler.postDelayed(hideSystemUiRunnable, 300);
    }

    // true hides both the answer and the hang-up layouts; false hides the answer layout
    // and centers the hang-up layout
    private void setAnswerLayoutVisible(boolean visible) {

        // Called with true by the no-answer timeout and with false when answering; the answer
        // layout is hidden in both cases.
        if (visible) {
            answerLayout.setVisibility(View.GONE);
            hangupLayout.setVisibility(View.GONE);

        } else {
            answerLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lpHang = (RelativeLayout.LayoutParams) hangupLayout.getLayoutParams();
            // -1 is RelativeLayout.TRUE, so the hang-up button is centred once the answer button
            // is gone.
            lpHang.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            hangupLayout.setLayoutParams(lpHang);
        }
    }

    /**
     * Starts the audio manager with the speaker as the first route, then follows device changes. A
     * new Bluetooth or earpiece device takes the route at once, and when the current device
     * disappears each branch below picks a fallback.
     */
    private void setupAudioDeviceListener() {
        CallAudioManager.Companion.getInstance().start();
        CallAudioManager.Companion.getInstance().routeToSpeaker();
        CallAudioManager.Companion.getInstance().setDeviceStatusListener(new CallAudioManager.CallAudioManagerDeviceStatus() {
            @Override
            public void onDeviceAdded(CallAudioManager.AudioDeviceState selectedDevice) {
                // Only BLUETOOTH and EARPIECE arrivals change the route; other device types are
                // ignored.
                switch (selectedDevice) {
                    case BLUETOOTH:
                        CallAudioManager.Companion.getInstance().routeToBluetooth();
                        // Before a remote stream exists the button stays hidden; onStreamCreated
                        // for the local stream can show it later if Bluetooth is available.
                        if (ProfVideoCallActivity.this.streamReceived)   // if a stream is already received
                            bluetoothButton.setVisibility(View.VISIBLE);
                        updateBluetoothIcon(CallAudioManager.AudioDeviceState.BLUETOOTH);
                        break;
                    case EARPIECE:
                        CallAudioManager.Companion.getInstance().routeToEarpiece();
                        updateBluetoothIcon(CallAudioManager.AudioDeviceState.EARPIECE);
                        break;
                }
            }

            @Override
            public void onDeviceRemoved(CallAudioManager.AudioDeviceState selectedDevice) {
                // Losing Bluetooth hides its button and falls back to the earpiece when a wired
                // headset is connected, or else to the speaker. Losing the earpiece prefers
                // Bluetooth when it is available, or else the speaker.
                if (selectedDevice == CallAudioManager.AudioDeviceState.BLUETOOTH) {
                    bluetoothButton.setVisibility(View.GONE);
                    if (CallAudioManager.Companion.getInstance().isWiredHeadsetConnected()) {
                        CallAudioManager.Companion.getInstance().routeToEarpiece();
                        updateBluetoothIcon(CallAudioManager.AudioDeviceState.EARPIECE);
                    } else {
                        CallAudioManager.Companion.getInstance().routeToSpeaker();
                        updateBluetoothIcon(CallAudioManager.AudioDeviceState.SPEAKER);
                    }
                } else if (selectedDevice == CallAudioManager.AudioDeviceState.EARPIECE) {
                    if (CallAudioManager.Companion.getInstance().isBluetoothAvailable()) {
                        CallAudioManager.Companion.getInstance().routeToBluetooth();
                        updateBluetoothIcon(CallAudioManager.AudioDeviceState.BLUETOOTH);
                    } else {
                        CallAudioManager.Companion.getInstance().routeToSpeaker();
                        updateBluetoothIcon(CallAudioManager.AudioDeviceState.SPEAKER);
                    }
                }
            }
        });
    }

    //==============================================================================================
    //                                         Connection
    //==============================================================================================

    private void connectSession(String sessionId, String token) {

        // Installs the custom audio driver only when the SDK has none yet. It also stores the
        // token and session id, which the logging and error reports of later callbacks use.
        if (AudioDeviceManager.getAudioDevice() == null) {
            AudioDeviceManager.setAudioDevice(new CustomAudioDriverTok(this));
        }

        this.token = token;
        this.sessionId = sessionId;

        Session.Builder builder = new Session.Builder(this, "YOUR_OPENTOK_API_KEY", sessionId);
        // An empty proxy address means a direct connection; otherwise the session is built with
        // that proxy URL.
        if (TokProxyUtils.Companion.getInstance().getProxyIp().isEmpty()) {
            DebugUtils.INSTANCE.log("No Proxy Used");
        } else {
            builder.setProxyUrl(TokProxyUtils.Companion.getInstance().getProxyIp());
            DebugUtils.INSTANCE.log(TokProxyUtils.Companion.getInstance().getProxyIp());
        }

        session = builder.build();

        session.setSessionListener(this);
        session.setConnectionListener(this);
        // Connecting is asynchronous: onConnected or onError follows, and publishing waits for
        // onConnected.
        session.connect(token);

        CallLogUtils.logCall(AppLoggingTags.SESSION_CONNECTING, callId, this.sessionId, token, userObject, logFlag);
    }

    private void joinCall() {

        // Registered before the active-call check; endCall unregisters it.
        PhoneCallDetectionUtils.register(MyUtility.getContext());
        // When the phone is already in an audio call, the answer is handed to handleActiveCall and
        // nothing below runs.
        if (TokSessionUtils.isAudioInCall(this)) {
            handleActiveCall();
            return;
        }

        CallLogUtils.logCall(AppLoggingTags.VIDEO_CALL_ANSWERED, callId, null, null, userObject, logFlag);

        // From here the call counts as answered, so cancel or decline pushes no longer end it in
        // update.
        CallAudioManager.Companion.getInstance().onCallAnswered();
        TokCallUtils.isCallAnswered = true;

        stopAlert();
        setAnswerLayoutVisible(false);
        callStateView.setText("");
        // The no-answer timeout is cancelled before the asynchronous join so that it cannot report
        // a no-answer while the reply is pending.
        cancelTimeout();

        // Requests the join for this user object's id and the call id; the result comes back
        // through the callback.
        TokCallUtils.joinCall(userObject.getObjectId(), callId, new VideoCallCallback() {

            @Override
            public void onSuccess(Object o) {
                // Skipped when the call ended during the request, so a late success does not open
                // a session for a finished call.
                if (!callEnded) {
                    HashMap<String, String> callDetails = (HashMap<String, String>) o;
                    connected = true;
                    // The reply map carries the session id and token. String.valueOf turns a
                    // missing entry into the text "null" rather than a null reference.
                    connectSession(String.valueOf(callDetails.get(VideoCallObject.SESSION_ID)), String.valueOf(callDetails.get(VideoCallObject.TOKEN)));
                    CallLogUtils.logCall(AppLoggingTags.VIDEO_CALL_JOIN_SUCCESS, callId, sessionId, token, userObject, logFlag);

                    Log.debug("", "the video join is success " + callDetails.get(VideoCallObject.SESSION_ID) + " " + callDetails.get(VideoCallObject.TOKEN));
                    Log.report("Opentok", "the video join prof is success " + Calendar.getInstance().getTime(), updateLogEvent());

                }
            }

            @Override
            public void onFailure(Object o) {
                if (!callEnded) {
                    Log.debug("", "the video join is success");
                    // Both stay empty unless the failure is a ParseException, whose code and
                    // message are then logged.
                    String errorCode = "";
                    String errorMessage = "";

                    if (o != null && o instanceof ParseException) {
                        errorCode = String.valueOf(((ParseException) o).getCode());
                        errorMessage = ((ParseException) o).getMessage();
                    }

                    CallLogUtils.logCallWithDetails(AppLoggingTags.VIDEO_CALL_JOIN_FAILED, errorCode, errorMessage, callId, null, null, userObject, logFlag);

                    // The call is declined through TokCallUtils before the local teardown.
                    TokCallUtils.declineCall(userObject.getObjectId(), callId, null);
                    endCall(false);
                }
            }
        });
    }

    //==============================================================================================
    //                                      Timeout - Views
    //==============================================================================================

    private void startTimeout() {

        // Creates a new handler and runnable on each call. The runnable ends an unanswered call:
        // it hides both button layouts, logs the timeout, reports no answer and calls
        // endCall(false). With the default 80000 ms the call rings for 80 seconds.
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Once the call is joined or connected the timeout has no effect, even if it was
                // never cancelled.
                if (connected) {
                    return;
                }

                setAnswerLayoutVisible(true);

                CallLogUtils.logCall(AppLoggingTags.VIDEO_CALL_TIMEOUT, callId, null, null, userObject, logFlag);

                TokCallUtils.reportNoAnswer(userObject.getObjectId(), callId, null);
                endCall(false);
            }
        };
        // timeoutMillis comes from the intent extras; when the key is absent the field's default
        // value is kept.
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    /**
     * Looks up the views, sets the caller name and the click handlers, and adds the local camera
     * preview at index 0 of the fullscreen container, behind the other children. It runs after
     * setContentView and needs callerId to be read first.
     */
    private void initViews() {

        audioMuteButton = findViewById(R.id.audio_mute);
        videoMinimizeButton = findViewById(R.id.video_minimze);
        loadingView = findViewById(R.id.video_call_loading);
        hangFab = findViewById(R.id.hang_fab);
        bluetoothButton = findViewById(R.id.blutooth_fab);
        answerFab = findViewById(R.id.answer_fab);
        userNameView = findViewById(R.id.user_name);
        fullscreenContainer = findViewById(R.id.fullscreen_content);
        publisherContainer = findViewById(R.id.publisher_container);

        publisherContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapVideoViews();
            }
        });

        subscriberContainer = findViewById(R.id.subscriber_container);
        answerLayout = findViewById(
                R.id.answer_layout);
        hangupLayout = findViewById(
                R.id.hangup_layout);
        callStateView = findViewById(R.id.call_state);
        userNameView.setText(MyUtility.normalizeDisplayName(callerId));
        switchCameraButton = findViewById(
                R.id.switch_camera);
        cameraView = new SurfaceViewWithCamera(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cameraView.setLayoutParams(params);
        fullscreenContainer.addView(cameraView, 0);



        // Reset here for the new call, and again by every endCall.
        TokCallUtils.isCallAnswered = false;
        answerFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permissions this only starts the request, and joinCall waits for
                // onRequestPermissionsResult.
                if (checkPermissions())
                    joinCall();
            }
        });

        hangFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true sets endCall's missed flag. When connected, the call is completed
                // or declined; otherwise it is declined and logged with the declined tag.
                endCall(true);
            }
        });
        controlsVisible = true;
        fullscreenControls = findViewById(R.id.fullscreen_content_controls);

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        audioMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAudioMute();
            }
        });

        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAudioRoute();
            }
        });

        videoMinimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minimise reuses the back-button path, which enters picture-in-picture where
                // supported and brings up the app.
                onBackPressed();
            }
        });
    }

    //==============================================================================================
    //                                      Android Overrides
    //==============================================================================================

    //region Activity Overrides

    @Override
    public void onBackPressed() {
        // From API 31, auto-enter params let the system switch to picture-in-picture as the
        // activity leaves the foreground; below that, onUserLeaveHint is called directly to enter
        // it now. In both cases the launcher activity is then started without finishing this one,
        // and the back press is not passed to super.
        if (MyUtility.hasPictureInPicture()) {
            if (BuildExtensions.isAtLeastS()) {
                PictureInPictureParams params = PipParamsFactory.newBuilder()
                        .setAspectRatio(new Rational(1, 2))
                        .setAutoEnterEnabled(true)
                        .build();
                setPictureInPictureParams(params);
            } else {
                onUserLeaveHint();
            }
        }
        launchSplash();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies horizontal centring of the hang-up button after a configuration change once
        // the answer button is hidden; the hangupLayout check skips the case where initViews never
        // ran.
        if (hangupLayout != null && answerLayout.getVisibility() == View.GONE) {
            RelativeLayout.LayoutParams lpHang = (RelativeLayout.LayoutParams) hangupLayout.getLayoutParams();
            lpHang.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            hangupLayout.setLayoutParams(lpHang);
        }
    }

    @Override
    public void onConnected(Session session) {
        // The session is up. The answer button and caller name are hidden, the camera preview is
        // released and the local stream published, and only from now on does a tap on the video
        // toggle the controls.
        CallLogUtils.logCall(AppLoggingTags.SESSION_CONNECTED, callId, sessionId, token, userObject, logFlag);
        Log.debug("opentok", "Session Connected");
        Log.report("OPENTOK", "Prof Connected " + Calendar.getInstance().getTime(), updateLogEvent());

        this.connected = true;
        answerFab.setVisibility(View.GONE);
        userNameView.setVisibility(View.GONE);
        releaseCamera();
        publishStream();
        loadingView.setVisibility(View.VISIBLE);

        fullscreenContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the incoming call wake the screen, appear over the lock screen, dismiss the
        // keyguard and keep the screen on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Bundle extras = getIntent().getExtras();
        Log.debug("video", "Oncreate is called " + (extras == null));

        if (extras != null) {
            callId = extras.getString(VideoCallObject.CALL_ID);
            // Cleared first so that a log session id from an earlier call is not reused when this
            // intent has none.
            CallLogUtils.sessionId = null;

            if (extras.getString(VideoCallObject.CALL_LOG_SESSION_ID) != null)
                CallLogUtils.sessionId = extras.getString(VideoCallObject.CALL_LOG_SESSION_ID);

            // An intent with an empty or missing call id is handled like one without extras:
            // nothing is shown and the app goes back to the splash screen.
            if (callId == null || callId.length() <= 0) {
                callEnded = true; // no call: onDestroy has nothing to end or report
                restartToSplash();
                return;
            }

            // A missing timeout extra keeps the 80000 ms default.
            timeoutMillis = extras.getLong(VideoCallObject.TIMEOUT, timeoutMillis);
            TokCallUtils.lastCallId = callId;
            TokCallUtils.activeCallId = callId;
            callerId = extras.getString(VideoCallObject.CALLER_ID);
            CallLogUtils.contextObjectId = extras.getString(VideoCallObject.CONTEXT_OBJECT_ID);
            errorReported = false;
            // Marks the call screen as open in shared state; endCall clears it.
            TokCallUtils.isCallScreenOpen = true;

            setContentView(R.layout.activity_video_call);
            startTimeout();
            // The vibrator must be set before startIncomingAlert, which uses it; stopAlert needs
            // it too.
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            startIncomingAlert();

            // userObject stays null when no user is logged in. It is the professional record that
            // identifies this side in the log calls and call reports.
            if (ParseUser.getCurrentUser() != null) {
                userObject = ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL);
            }

            CallLogUtils.logCall(AppLoggingTags.VIDEO_CALL_RECEIVED, callId, null, null, userObject, logFlag);

            // The views are set up after setContentView and after callerId is read, because
            // initViews uses both; the audio listener is set up last.
            initViews();
            showVideoCall(1);
            setupAudioDeviceListener();
        } else {
            callEnded = true; // no call: onDestroy has nothing to end or report
            restartToSplash();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroying the activity is treated as a hang-up with missed set to true. If the call has
        // already ended, this only resets the answered flag.
        endCall(true);
        Log.debug("errorlog", "the origin of " + ClientErrorLogUtils.getStackTraceString(new Exception()));
        super.onDestroy();
        // endCall removes the phone-call observer; the notification observer added in onResume is
        // removed here.
        MyUtility.notificationObservable.deleteObserver(this);
    }

    @Override
    public void onDisconnected(Session session) {

        // connected is cleared before endCall(false), so endCall takes its path for an unconnected
        // call.
        CallLogUtils.logCall(AppLoggingTags.SESSION_DISCONNECTED, callId, sessionId, token, userObject, logFlag);
        callId = null;
        connected = false;
        subscriberConnected = false;
        endCall(false);
        Log.debug("opentok", "Session Disconnected");
        Log.report("OPENTOK", "Prof Disconnected " + Calendar.getInstance().getTime(), updateLogEvent());
    }

    @Override
    public void onError(Session session, OpentokError error) {

        // connected is cleared even for repeated errors, before the guard returns.
        connected = false;
        if (errorReported)
            return;

        errorReported = true;
        Log.debug("opentok", "Session error: " + error.getMessage());
        Log.report("OPENTOK", "Prof Connecting error: " + Calendar.getInstance().getTime() + " " + error.getMessage() + " / " + error.getErrorCode(), updateLogEvent());

        CallLogUtils.logCallWithDetails(AppLoggingTags.SESSION_ERROR,
                String.valueOf(error.getErrorCode().getErrorCode()), error.getMessage(), callId, sessionId, token, userObject, logFlag);

        // The report uses the shared active call id, the session's own id and the stored token.
        TokCallUtils.reportCallError(userObject.getObjectId(), TokCallUtils.activeCallId, this.session.getSessionId(),
                this.token, null, VideoCallObject.ERROR_TYPE_SESSION, error.getErrorCode() + " :: " + error.getMessage());

        // A connected subscriber means the call took place, so the call is completed; otherwise it
        // is declined.
        if (subscriberConnected)
            TokCallUtils.completeCall(userObject.getObjectId(), callId, null);
        else
            TokCallUtils.declineCall(userObject.getObjectId(), callId, null);

        subscriberConnected = false;
        // Clearing the active call id means later pushes for this call no longer match in update.
        TokCallUtils.activeCallId = null;

        endCall(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.debug("video", "Onnewintent is called " + (intent == null));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // The superclass method with this signature exists only from API 26, so it is only called
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        }
        // Entering picture-in-picture hides the controls and shrinks the publisher box; leaving it
        // shows the controls and restores the normal layout.
        if (isInPictureInPictureMode) {
            // Hide the controls in picture-in-picture mode.
            hideControls();
            if (publisherContainer != null) {
                applyPipLayout();
            }
        } else {
            // Show the video controls again.
            showControls();
            applyNormalLayout();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 124 is the request code that checkPermissions uses.
        if (requestCode == 124) {
            // Every result must be granted, and an empty result array counts as refused. For
            // example, [GRANTED, DENIED] gives false and ends the call through endCall(true).
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                joinCall();
            } else {
                endCall(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the answer notification once, after a 2 second delay
        if (showAnswerNotification) {
            // Posts the answer notification with the shared call type 2000 ms after the first
            // resume.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    CallNotificationUtils.showCallNotification(ProfVideoCallActivity.this, getString(R.string.answer_call), GeneralActivity.callType, false);
                }
            }, 2000);

            showAnswerNotification = false;
        }

        // Observers are added on every resume; java.util.Observable ignores an observer that is
        // already registered, so repeated resumes do not duplicate updates.
        MyUtility.phoneCallObservable.addObserver(this);
        MyUtility.notificationObservable.addObserver(this);
    }

    //endregion

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        // The local stream is live, so the mute and switch-camera buttons appear. The bluetooth
        // button appears only if Bluetooth is available, and shows the on icon when Bluetooth is
        // already the active route.
        CallLogUtils.logCall(AppLoggingTags.PUBLISHER_STREAM_CREATED, callId, sessionId, token, userObject, logFlag);
        Log.debug("opentok", "Stream created ");
        Log.report("OPENTOK", "Prof Publishing Stream Created " + Calendar.getInstance().getTime(), updateLogEvent());
        audioMuteButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);

        if (CallAudioManager.Companion.getInstance().isBluetoothAvailable()) {
            bluetoothButton.setVisibility(View.VISIBLE);
            if (CallAudioManager.Companion.getInstance().isBluetoothActive())
                updateBluetoothIcon(CallAudioManager.AudioDeviceState.BLUETOOTH);
        }
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        CallLogUtils.logCall(AppLoggingTags.PUBLISHER_STREAM_DESTROYED, callId, sessionId, token, userObject, logFlag);
        Log.debug("opentok", "Stream destroyed ");
        Log.report("OPENTOK", "Prof Publishing Stream Destroyed " + Calendar.getInstance().getTime(), updateLogEvent());
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {

        // Losing the remote stream ends the whole call.
        CallLogUtils.logCall(AppLoggingTags.STREAM_DROPPED, callId, sessionId, token, userObject, logFlag);
        Log.debug("opentok", "Stream Dropped");
        Log.report("OPENTOK", "Prof Stream Dropped " + Calendar.getInstance().getTime(), updateLogEvent());
        endCall(false);
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {

        // Lets a Bluetooth device added later show its button.
        streamReceived = true;
        CallLogUtils.logCall(AppLoggingTags.STREAM_RECEIVED, callId, sessionId, token, userObject, logFlag);
        Log.debug("opentok", "Stream Received");
        Log.report("OPENTOK", "Prof Stream Received " + Calendar.getInstance().getTime(), updateLogEvent());
        // The notification text changes to call in progress before subscribing.
        CallNotificationUtils.showCallNotification(this, this.getString(R.string.call_in_progress), GeneralActivity.callType, false);
        subscribeStream(stream);
    }

    /**
     * Enters picture-in-picture mode when the user leaves the activity, if it is supported.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // When the device supports it, enters picture-in-picture with a window whose
        // width-to-height ratio is 1:2.
        if (MyUtility.hasPictureInPicture()) {
            PictureInPictureParams.Builder builder = PipParamsFactory.newBuilder();
            builder.setAspectRatio(new Rational(1, 2));
            enterPictureInPictureMode(builder.build());
        }
    }

    public void endCall(Object... objects) {

        // Runs before the guard, so every endCall, even a repeated one, clears the answered flag.
        TokCallUtils.isCallAnswered = false;
        if (callEnded)
            return;

        callEnded = true;
        ProfCallMeBackViewModel.Companion.clearCurrentRequestId();

        boolean missed = false;
        boolean busy = false;
        // The optional arguments are read by position as booleans: the first sets missed and the
        // second sets busy. For example, endCall(false, true) from a phone going off-hook gives
        // missed false and busy true. A non-boolean argument would throw ClassCastException.
        if (objects != null && objects.length > 0) {
            missed = (boolean) objects[0];
            if (objects.length > 1) {
                busy = (boolean) objects[1];
            }
        }

        // Local teardown comes before any reporting: the notification, observers, timeout, alert
        // and session are stopped whatever the outcome.
        hideVideoLayout();
        PhoneCallDetectionUtils.unregister(this);
        MyUtility.phoneCallObservable.deleteObserver(this);
        CallNotificationUtils.cancelCallNotification();
        TokCallUtils.isCallScreenOpen = false;
        cancelTimeout();
        if (callStateView != null) {
            callStateView.setText(R.string.call_ended);

            if (loadingView != null)
                loadingView.setVisibility(View.GONE);
        }

        stopAlert();

        TokCallUtils.activeCallId = null;
        // Unpublishes, disconnects and detaches the listeners, so later SDK events for this call
        // are not delivered here.
        cleanupSession();

        // When connected, missed logs a hang-up and busy logs busy. Either one completes the call
        // if the remote subscriber had connected, and declines it otherwise. With both false,
        // nothing is reported here.
        if (connected) {
            if (missed) {
                CallLogUtils.logCall(AppLoggingTags.VIDEO_CALL_HUNG_UP, callId, sessionId, token, userObject, logFlag);

                if (!subscriberConnected)
                    TokCallUtils.declineCall(userObject.getObjectId(), callId, null);
                else
                    TokCallUtils.completeCall(userObject.getObjectId(), callId, null);

            } else if (busy) {
                CallLogUtils.logCall(AppLoggingTags.VIDEO_CALL_BUSY, callId, sessionId, token, userObject, logFlag);
                if (!subscriberConnected)
                    TokCallUtils.declineCall(userObject.getObjectId(), callId, null);
                else
                    TokCallUtils.completeCall(userObject.getObjectId(), callId, null);
            }
        } else if (missed) {

            // For an unconnected call with missed set, the log tag records the context: an audio
            // call in progress and missing permissions each append a note.
            String callLogTag = AppLoggingTags.VIDEO_CALL_DECLINED;
            if (TokSessionUtils.isAudioInCall(MyUtility.getContext()))
                callLogTag += " (Active Call)";

            if (!PermissionUtils.hasVideoCallPermissions(MyUtility.getContext()))
                callLogTag += " (Permission Denied)";

            CallLogUtils.logCall(callLogTag, callId, null, null, userObject, logFlag);
            TokCallUtils.declineCall(userObject.getObjectId(), callId, null);

        } else if (busy) {
            CallLogUtils.logCall(AppLoggingTags.VIDEO_CALL_BUSY, callId, null, null, userObject, logFlag);
            TokCallUtils.declineCall(userObject.getObjectId(), callId, null);
        } else {
            // Reached when neither flag is set and the call is not connected, as after a timeout
            // or a cancel push. Call type 3 is stored and a missed video call notification is
            // shown.
            GeneralActivity.callType = 3;
            CallNotificationUtils.showCallNotification(this,
                    getString(R.string.missed_video_call), 3, false);
            CallNotificationUtils.updateNotification();
        }

        // The audio mode is reset at once. Stopping the audio manager and the ringtone, and
        // finishing the activity, follow 1500 ms later, so the call-ended text stays visible for
        // that time.
        MediaUtils.resetAudioMode(this);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                CallAudioManager.Companion.getInstance().stop();
                MediaUtils.stopRingtone();
                finish();
            }
        }, 1500);
    }

    public String findCameraIdFacing(Integer lensFacing) {
        // Returns the id of the first backward-compatible camera whose lens faces the requested
        // way, the first listed camera when none matches, or null when the camera service throws.
        // A null argument means the back lens. Example: with camera "0" facing back and "1" facing
        // front, a request for front returns "1".
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        Integer facing = lensFacing == null ? CameraCharacteristics.LENS_FACING_BACK : lensFacing;
        try {
            String[] cameraIds = manager.getCameraIdList();
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                for (int capability : capabilities) {
                    // Cameras without the backward-compatible capability are skipped in the
                    // search.
                    if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                        if (characteristics.get(CameraCharacteristics.LENS_FACING).equals(facing)) {
                            return cameraId;
                        }
                    }
                }
            }
            // If facing not found just return first available
            return cameraIds[0];
        } catch (CameraAccessException e) {
            Log.error("TAG", "getFirstCameraIdFacing: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void update(Observable o, Object data) {
        // The parent's handling runs first. Pushes can then end the call by their content, and the
        // phone going off-hook ends it as busy.
        super.update(o, data);
        Log.debug("opentok", "the phone callback received is: " + data);
        if (o instanceof PushObservable) {
            if (data instanceof JSONObject) {
                JSONObject dataObj = (JSONObject) data;
                Log.debug("opentok", "the push received is: " + dataObj.toString());

                try {
                    // Only pushes for the active call count; a message without the call id key
                    // throws JSONException, which is only printed.
                    if (dataObj.getString(VideoCallObject.CALL_ID).equals(TokCallUtils.activeCallId)) {
                        // Cancel and decline end the call only if it has not been answered.
                        if (!TokCallUtils.isCallAnswered && (dataObj.has(VideoCallObject.CALL_CANCELLED) || dataObj.has(VideoCallObject.CALL_DECLINED))) {
                            endCall(false);
                        }
                        // Completion and termination end the call whether or not it was answered;
                        // when both keys are present, only the termination is logged.
                        if (dataObj.has(VideoCallObject.CALL_COMPLETED) || dataObj.has(VideoCallObject.CALL_TERMINATED)) {
                            if (dataObj.has(VideoCallObject.CALL_TERMINATED)) {
                                CallLogUtils.logCall(AppLoggingTags.PUSH_CALL_TERMINATED, callId, sessionId, token, userObject, logFlag);

                            } else {
                                if (dataObj.has(VideoCallObject.CALL_COMPLETED)) {
                                    CallLogUtils.logCall(AppLoggingTags.PUSH_CALL_COMPLETED, callId, sessionId, token, userObject, logFlag);

                                }
                            }
                            endCall(false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (o instanceof PhoneCallObservable) {
            // An off-hook state means a regular phone call is active, so this call ends with busy
            // set.
            if (data != null && data.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                endCall(false, true);
            }
        }
    }

    /**
     * Connection events are not acted on; the call state follows session and stream events.
     */
    @Override
    public void onConnectionCreated(Session session, Connection connection) {

    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {

    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        // subscriberConnected decides whether the error handlers and endCall complete or decline
        // the call.
        subscriberConnected = false;
        CallLogUtils.logCall(AppLoggingTags.SUBSCRIBER_DISCONNECTED, callId, sessionId, token, userObject, logFlag);
        Log.report("OPENTOK", "Prof Subscription disconnected " + Calendar.getInstance().getTime(), updateLogEvent());
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        subscriberConnected = true;
        CallLogUtils.logCall(AppLoggingTags.SUBSCRIBER_CONNECTED, callId, sessionId, token, userObject, logFlag);
        Log.report("OPENTOK", "Prof Subscription connected " + Calendar.getInstance().getTime(), updateLogEvent());
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        // Uses the same first-error guard as the session error, and reports under
        // ERROR_TYPE_PUBLISHER with the shared active call id.
        if (errorReported) {
            return;
        }

        this.errorReported = true;
        // Local copy of the session id, or the text "NULL" when no session exists yet.
        String session = this.session != null ? this.session.getSessionId() : "NULL";
        if (opentokError != null) {
            CallLogUtils.logCallWithDetails(AppLoggingTags.PUBLISHER_ERROR,
                    String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), callId, sessionId, token, userObject, logFlag);

            TokCallUtils.reportCallError(userObject.getObjectId(), TokCallUtils.activeCallId, session,
                    token, null, VideoCallObject.ERROR_TYPE_PUBLISHER, opentokError.getErrorCode() + " :: " + opentokError.getMessage());

            Log.report("opentok publishing error",
                    "Prof Publish Stream error: " + Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), updateLogEvent());
        } else {
            // A null error is logged with code -1 and reported without a message.
            CallLogUtils.logCallWithDetails(AppLoggingTags.PUBLISHER_ERROR, "-1", " UNKNOWN_ERROR", callId, sessionId, token, userObject, logFlag);
            TokCallUtils.reportCallError(userObject.getObjectId(), TokCallUtils.activeCallId, session, token, null, VideoCallObject.ERROR_TYPE_PUBLISHER, "No Error Message");
            Log.report("opentok publishing error", "Prof Publish Stream error: " + Calendar.getInstance().getTime(), updateLogEvent());
        }

        // The call is completed if the remote subscriber had connected and declined otherwise,
        // before endCall(false) tears everything down.
        if (subscriberConnected)
            TokCallUtils.completeCall(userObject.getObjectId(), TokCallUtils.activeCallId, null);
        else
            TokCallUtils.declineCall(userObject.getObjectId(), TokCallUtils.activeCallId, null);

        endCall(false);
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {

        // Uses the same first-error guard, and reports under ERROR_TYPE_SUBSCRIBER with the shared
        // active call id.
        if (errorReported)
            return;

        this.errorReported = true;
        String session = this.session != null ? this.session.getSessionId() : "NULL";

        if (opentokError != null) {
            CallLogUtils.logCallWithDetails(AppLoggingTags.SUBSCRIBER_ERROR,
                    String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), callId, sessionId, token, userObject, logFlag);

            TokCallUtils.reportCallError(userObject.getObjectId(), TokCallUtils.activeCallId, session, token, null,
                    VideoCallObject.ERROR_TYPE_SUBSCRIBER, opentokError.getErrorCode() + " :: " + opentokError.getMessage());

            Log.report("opentok subscribing error",
                    "Prof Subcriber Stream error: " + Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), updateLogEvent());
        } else {
            CallLogUtils.logCallWithDetails(AppLoggingTags.SUBSCRIBER_ERROR, "-1", " UNKNOWN_ERROR", callId, sessionId, token, userObject, logFlag);
            TokCallUtils.reportCallError(userObject.getObjectId(), TokCallUtils.activeCallId, session, token, null, VideoCallObject.ERROR_TYPE_SUBSCRIBER, "No Error Message");
            Log.report("opentok subscribing error", "Prof Subcriber Stream error: " + Calendar.getInstance().getTime(), updateLogEvent());
        }

        if (subscriberConnected)
            TokCallUtils.completeCall(userObject.getObjectId(), TokCallUtils.activeCallId, null);
        else
            TokCallUtils.declineCall(userObject.getObjectId(), TokCallUtils.activeCallId, null);

        // The flag is cleared only after it has decided between completing and declining the call.
        subscriberConnected = false;
        endCall(false);
    }
}
