/*
 * Runs the user's side of a one-to-one video call with a professional, both for a call the user
 * places and for answering a call-me-back request tracked in CallsRepo. onCreate reads the
 * professional and optional request from the extras, builds the views, then handleIntent decides
 * whether to close at once, wait for the answer button, or call startCall. startCall sends the
 * request through TokCallUtils.requestCall; success arms ringing and join timers, and the session
 * id and token then arrive by push (update) or by polling (joinRunnable) and reach connectSession.
 * The OpenTok callbacks publish the local camera once the session connects and subscribe when the
 * remote stream arrives. Every exit path funnels into endCall, which runs its teardown once,
 * cancels all timers, notifies the server only when asked, and posts finishActivity after
 * finishDelay.
 */
package com.lanlelor.android.basirly;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.images.MYRoundedImageView;
import com.lanlelor.android.model.UserCallMeBackViewModel;
import com.lanlelor.android.raw.AnalyticEvents;
import com.lanlelor.android.raw.BuildExtensions;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.Errors;
import com.lanlelor.android.raw.VideoCallErrors;
import com.lanlelor.android.raw.VideoCallObject;
import com.lanlelor.android.raw.database.AppLoggingTags;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.listeners.VideoCallCallback;
import com.lanlelor.android.utils.AnalyticsUtils;
import com.lanlelor.android.utils.CallLogUtils;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MediaUtils;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.NotificationActionObservable;
import com.lanlelor.android.utils.PermissionUtils;
import com.lanlelor.android.utils.PhoneCallDetectionUtils;
import com.lanlelor.android.utils.PhoneCallObservable;
import com.lanlelor.android.utils.PushObservable;
import com.lanlelor.android.utils.TokCallUtils;
import com.lanlelor.android.utils.calls.CallAudioManager;
import com.lanlelor.android.utils.calls.CallMeLogObject;
import com.lanlelor.android.utils.calls.CallMeUtils;
import com.lanlelor.android.utils.calls.CallRingUtils;
import com.lanlelor.android.utils.calls.CustomAudioDriverTok;
import com.lanlelor.android.utils.calls.NotificationService;
import com.lanlelor.android.utils.calls.TokProxyUtils;
import com.lanlelor.android.utils.calls.TokSessionUtils;
import com.lanlelor.android.utils.calls.callme.CallNotificationType;
import com.lanlelor.android.utils.calls.callme.CallsRepo;
import com.lanlelor.android.utils.calls.callme.IncomingCall;
import com.lanlelor.android.utils.calls.callme.IncomingCallState;
import com.lanlelor.android.utils.calls.callme.IncomingNotificationUtils;
import com.lanlelor.android.utils.calls.callme.NotificationObject;
import com.lanlelor.android.widgets.FrutigerLtArabic65BoldTextView;
import com.lanlelor.android.widgets.Popup;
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
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the OpenTok session, connection, publisher and subscriber listener interfaces so
 * every SDK callback lands on this activity, on top of the observer update inherited from
 * CallsParentActivity.
 */
public class UserVideoCallActivity extends CallsParentActivity
        implements Session.SessionListener, Session.ConnectionListener,
        PublisherKit.PublisherListener, SubscriberKit.SubscriberListener {



    private final boolean callEnabled = false;
    /**
     * Set in handleIntent when the extras carry a non-empty request id; it makes startCall consume
     * the request and makes callCallback log call-me events and report failures to
     * UserCallMeBackViewModel.
     */
    private boolean callMeBackRequest = false;
    /**
     * Read from the extras in onCreate, which restarts to the splash screen when it is missing
     * from a non-null bundle; its object id and fields feed every server request, log line and the
     * header views.
     */
    private ParseObject professionalObject;
    /**
     * Call-me request id from the last handled intent, or null for a plain video call;
     * handleIntent compares it with each new intent's id to tell a repeat of this request from a
     * different one.
     */
    private String requestId;
    /**
     * Either fetched from CallsRepo for a call-me request or built in handleIntent for a plain
     * call; startCall, the ringing timer and onStreamReceived dereference it, so it has to be set
     * before any of them run.
     */
    private IncomingCall incomingCall;
    /**
     * Stays null unless setCallResult fills it; setActivityResult hands it to setResult, so the
     * caller receives RESULT_OK with null data when no result was built.
     */
    private Intent resultIntent = null;

    /**
     * Set once by endCall and never reset; it makes endCall run only once and makes update and
     * callCallback.onSuccess ignore events that arrive after the call is over.
     */
    private boolean callEnded = false;
    /**
     * Milliseconds between endCall and finishActivity; the 1500 default leaves time for the ended
     * text and end tone, while paths that close before the call begins, and onDestroy, drop it to
     * 1.
     */
    private Long finishDelay = 1500L;

    private Handler finishHandler;

    {
        // Built in an instance initializer, which runs before the constructor body, so the handler
        // exists before any callback can reach endCall.
        finishHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posted 300 ms after hideControls; the flag set enters sticky immersive mode, hiding status
     * and navigation bars while keeping the layout stable.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            fullscreenContent.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    /**
     * Posted by showControls 300 ms after the system bars are restored, so the controls appear
     * after the bars.
     */
    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            controlsView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Kept as one instance so scheduleHideControls can remove the pending post before re-posting
     * it.
     */
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Stored in a field so endActiveCall can remove the copy endCall posted on finishHandler
     * before running it directly.
     */
    private Runnable finishRunnable = () -> finishActivity();
    /**
     * Set by startCall; handleIntent uses it to sort new intents into repeat, other-request or
     * ignored cases, and endCall contacts the server only when it is true.
     */
    private boolean callStarted = false;
    /**
     * Token and session id are recorded by connectSession and used afterwards only for logging.
     */
    private String token;
    private String sessionId;
    /**
     * Stays null until connectSession; since connectSession returns early once it is set, a push
     * and a poll that both deliver session details still produce one session.
     */
    private Session session;
    private Publisher publisher;
    private Subscriber subscriber;
    /**
     * Read from each intent that carries extras; when true, handleIntent waits for the answer
     * button instead of starting the call.
     */
    private boolean isIncoming;
    /**
     * Read from the extras only; when true on an outgoing request, handleIntent starts the call
     * without waiting for a tap.
     */
    private boolean autoStart;
    private Handler ringingHandler;
    private Handler joinHandler;
    private Handler requestTimeoutHandler;
    private Runnable requestTimeoutRunnable;
    /**
     * Even values make the next switch pick the back lens, odd values the front lens: 0 gives
     * back, then 1 gives front, then 2 back again.
     */
    private int cameraIndex = 0;
    /**
     * True while the publisher view sits in publisherContainer and the subscriber view in
     * subscriberContainer; swapVideoViews flips it on each swap.
     */
    private boolean publisherInMain = true;
    /**
     * Optional request passed through to TokCallUtils.requestCall; when it is non-null,
     * setCallResult builds no result intent.
     */
    private ParseObject requestObject;
    /**
     * Set in onStreamReceived; the audio device listener shows the bluetooth toggle on a newly
     * added headset only after this becomes true.
     */
    private boolean remoteStreamReceived = false;
    /**
     * Starts true in initViews; hideControls and showControls flip it, and toggleControls reads it
     * to choose between them.
     */
    private boolean controlsVisible;
    private View controlsView;

    /**
     * Attached to the subscriber container once the session connects; each touch restarts the
     * 3-second hide timer, and returning false lets the touch carry on to click handling.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            scheduleHideControls(3000);
            return false;
        }
    };


    /**
     * True between the subscriber's onConnected and its disconnect or error; every path that tells
     * the server about an ending sends endCall when true and cancelCall when false.
     */
    private boolean subscriberConnected = false;
    /**
     * Local camera preview shown beneath the other views before the session connects; onConnected
     * releases its camera and removes it just before startPublishing.
     */
    private SurfaceViewWithCamera cameraPreview;
    private ViewGroup profInfoLayout;
    private TextView loadingText;
    private TextView callStateText;
    private TextView callEndedText;
    private TextView profNameText;
    public MYRoundedImageView profImage;

    private ImageView audioMuteButton;
    private ImageView videoMuteButton;
    private ImageView switchCameraButton;
    private ImageView bluetoothButton;
    private View fabsSeparator;
    private FloatingActionButton hangFab;
    private FloatingActionButton answerFab;
    private FrameLayout publisherContainer;
    private FrameLayout subscriberContainer;
    private ViewGroup fullscreenContent;
    /**
     * Set by cancelJoinTimeout; a polling reply that lands afterwards checks it and does nothing.
     */
    private boolean joinCancelled;

    /**
     * Used when a new request arrives after this call has ended: it drops the finish endCall
     * already posted and runs finishActivity now, so the activity closes before the new call
     * activity starts.
     */
    private void endActiveCall() {
        Log.debug("End", "Ending active call from new method");
        finishHandler.removeCallbacks(finishRunnable);
        finishHandler.removeCallbacksAndMessages(null);
        finishRunnable.run();
    }

    /**
     * Only an unanswered incoming request is logged as declined and rejected on the server; in
     * every case endCall(true) follows, which contacts the call server only if startCall has run.
     */
    private void hangUp() {
        if (isIncoming && !callStarted) {
            incomingCall.logCallMeEvent(AppLoggingTags.CALL_ME_DECLINED, null, null, null, this);
            UserCallMeBackViewModel.Companion.rejectCallRequest(requestId);
        }
        endCall(true);
    }

    /**
     * Unpublishes before disconnecting the session, stops the camera capturer, and detaches both
     * listeners so the SDK no longer calls back into this activity; each step is skipped when its
     * object was never created.
     */
    private void releaseSession() {
        if (session != null) {
            if (publisher != null)
                session.unpublish(publisher);
            session.disconnect();
        }
        if (publisher != null) {
            publisher.getCapturer().stopCapture();
            publisher.setPublisherListener(null);
        }
        if (subscriber != null)
            subscriber.setSubscriberListener(null);

    }

    /**
     * Runs for the launch intent and every later intent. It first checks the request id against
     * CallsRepo, then handles intents that arrive while a call is already started, then records
     * the request and sets up either a call-me answer or a plain video call, and finally chooses
     * between waiting for the answer button, auto-starting, or requesting the call at once.
     */
    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String bundleRequestId = bundle.getString(Constants.REQUEST_ID);
            if (bundleRequestId != null) {
                CallsRepo callsRepo = CallsRepo.INSTANCE;
                // A request id unknown to CallsRepo closes the activity within 1 ms; the
                // notification service is stopped unless hasSingleCall reports true, and all call
                // notifications are cleared.
                if (callsRepo.getCall(bundleRequestId) == null) {
                    if (!callsRepo.hasSingleCall())
                        stopService(new Intent(this, NotificationService.class));
                    IncomingNotificationUtils.Companion.clearAllNotifications();
                    finishDelay = 1L;
                    endCall(false);
                    return;
                }
                // A known request that is not ACTIVE and whose expiry date has passed is
                // terminated and the activity closes without contacting the call server.
                if (callsRepo.getCall(bundleRequestId).getIncomingCallState() != IncomingCallState.ACTIVE && callsRepo.getCall(bundleRequestId).getExpiryDate() != null &&
                        isExpired(callsRepo.getCall(bundleRequestId).getExpiryDate())) {
                    CallMeUtils.INSTANCE.terminateCall(this, callsRepo.getCall(bundleRequestId));
                    finishDelay = 1L;
                    endCall(false);
                    return;
                }
            }
            // Read before the early returns, so even an ignored repeat intent updates it.
            isIncoming = bundle.getBoolean(Constants.IS_INCOMING);
            // The same request delivered again while its call runs, for example from tapping the
            // notification, changes nothing.
            if (callStarted && requestId != null && requestId.equals(bundle.getString(Constants.REQUEST_ID))) {
                return;
            }
            if ((callStarted && requestId != null && !requestId.equals(bundle.getString(Constants.REQUEST_ID))) || (callStarted && requestId == null && bundle.getString(Constants.REQUEST_ID) != null)) { // to handle another request i.e. callme to another prof
                // If the current call has already ended, finish now and relaunch with the new
                // extras in whatever class callActivityClass returns; otherwise tell the user a
                // call is already in progress and keep this one.
                if (callEnded) {
                    endActiveCall();
                    Intent newTask = new Intent(this, callActivityClass(!intent.getBooleanExtra(Constants.IS_VIDEO_CALL, false)));
                    newTask.putExtras(intent);
                    startActivity(newTask);
                } else
                    showYouHaveAnActiveCall();
                return;
            } else if (callStarted && requestId == null) {
                return;
            }
            requestId = bundle.getString(Constants.REQUEST_ID);

            CallsRepo callsRepo = CallsRepo.INSTANCE;
            // Any call CallsRepo marks active at this point is terminated and the activity closes
            // within 1 ms instead of starting a second call.
            if (callsRepo.hasActiveCall()) {
                IncomingCall activeCall = callsRepo.getActiveCall();
                CallMeUtils.INSTANCE.terminateCall(this, activeCall);
                finishDelay = 1L;
                endCall(false);
                return;
            } else if (requestId != null && !requestId.isEmpty()) { //callme
                // An existing incomingCall is kept when handleIntent runs again; the request id
                // also becomes the call log's session id.
                if (incomingCall == null) {
                    incomingCall = callsRepo.getCall(requestId);
                    CallLogUtils.sessionId = requestId;
                }

                callMeBackRequest = true;
            } else if (!callStarted) { // video call request
                // A plain video call opened from its notification before the call started is torn
                // down; otherwise a new ACTIVE IncomingCall is registered in CallsRepo and the
                // foreground NotificationService is started to show it.
                if (bundle.getBoolean("from_notification")) {
                    stopService(new Intent(this, NotificationService.class));
                    IncomingNotificationUtils.Companion.clearAllNotifications();
                    finishDelay = 1L;
                    endCall(false);
                    return;
                } else {
                    CallMeLogObject callMeLogObject = new CallMeLogObject(professionalObject, ParseUser.getCurrentUser(), null, false);

                    NotificationObject notificationObject = new NotificationObject(false, professionalObject, CallNotificationType.ONGOING, getString(R.string.incoming_call));
                    incomingCall = new IncomingCall(IncomingCallState.ACTIVE, notificationObject, callMeLogObject, true, "", null, MyUtility.getCurrentLanguageId());

                    callsRepo.addCall(incomingCall);
                    ContextCompat.startForegroundService(this, new Intent(this, NotificationService.class));
                }
            } else {
                 return;
            }

            // Only read when the intent has extras; without extras the earlier value stays.
            autoStart = bundle.getBoolean(Constants.AUTO_START);
        }
        // With no extras at all both flags stay false and the call request is sent directly.
        if (isIncoming) {
            enableHangButton();
        }
        else if (autoStart) {
            // Auto-start needs no ongoing audio call, no active OpenTok call id and no started
            // call; if call permissions are missing nothing starts here, while a busy line shows
            // the active-call message.
            if ((!TokSessionUtils.isAudioInCall(this) && TokCallUtils.activeCallId == null) && !callStarted)
            {
                if (PermissionUtils.hasCallPermissions(this)) {
                    startCall(AppLoggingTags.CALL_ME_STARTED);
                    incomingCall.logCallMeEvent(AppLoggingTags.CALL_ME_ANSWERED, null, null, null, this);
                }
            } else {
                showYouHaveAnActiveCall();
            }
            enableHangButton();
        } else {
            startCall(AppLoggingTags.CALL_REQUESTED);
        }
    }


    /**
     * Removing the pending show stops a recent showControls from bringing the controls back; the
     * system bars are hidden 300 ms later.
     */
    private void hideControls() {
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;
        mainHandler.removeCallbacks(showControlsRunnable);
        mainHandler.postDelayed(hideSystemUiRunnable, 300);
    }

    /**
     * Replaces the loading text and controls with the ended text, which showErrorMessage may have
     * filled with an error before calling endCall.
     */
    private void showCallEnded() {
        loadingText.setVisibility(View.GONE);
        callEndedText.setVisibility(View.VISIBLE);
        controlsView.setVisibility(View.GONE);
    }


    /**
     * Armed by callCallback.onSuccess; if the session has not connected within 10 seconds, the
     * ringing tone starts and the text and notification switch to ringing. onConnected and endCall
     * cancel it.
     */
    private void startRingingTimeout() {
        ringingHandler = new Handler(Looper.getMainLooper());
        ringingHandler.postDelayed(ringingRunnable, 10 * 1000);
    }

    private final Runnable ringingRunnable = new Runnable() {
        public void run() {
            MediaUtils.playRingingTone(UserVideoCallActivity.this);
            callStateText.setText(R.string.ringing);

            incomingCall.setNotificationObject(new NotificationObject(false, professionalObject, CallNotificationType.ONGOING, getString(R.string.ringing)));

            incomingCall.getNotificationUtils().showUserNotification(UserVideoCallActivity.this, incomingCall);
        }
    };


    /**
     * Puts the message in the ended text that endCall then reveals; endCall(false) because the
     * failed request needs no end or cancel request.
     */
    private void showErrorMessage(final String errorString) {
        callEndedText.setText(errorString);
        endCall(false);
    }

    /**
     * Starts audio on the speaker, then reacts to device changes: an added earpiece or bluetooth
     * device takes the audio, and the icon and toggle follow the route.
     */
    private void setupAudioManager() {
        CallAudioManager.Companion.getInstance().initialize();
        CallAudioManager.Companion.getInstance().start();
        CallAudioManager.Companion.getInstance().routeToSpeaker();
        CallAudioManager.Companion.getInstance().setCallAudioManagerDeviceStatus(new CallAudioManager.CallAudioManagerDeviceStatus() {
            @Override
            public void onDeviceAdded(CallAudioManager.AudioDeviceState audioDeviceState) {
                switch (audioDeviceState) {
                    case EARPIECE:
                        CallAudioManager.Companion.getInstance().routeToEarpiece();
                        updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.EARPIECE);
                        break;
                    case BLUETOOTH:
                        CallAudioManager.Companion.getInstance().routeToBluetooth();
                        // The bluetooth toggle appears only once the remote stream has arrived;
                        // before that onStreamCreated shows it if bluetooth is available.
                        if (remoteStreamReceived)
                            bluetoothButton.setVisibility(View.VISIBLE);
                        updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.BLUETOOTH);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDeviceRemoved(CallAudioManager.AudioDeviceState audioDeviceState) {
                // Losing bluetooth hides its toggle and falls back to the earpiece when a wired
                // headset is reported, else the speaker; losing the earpiece falls back to
                // bluetooth when available, else the speaker.
                if (audioDeviceState == CallAudioManager.AudioDeviceState.BLUETOOTH)
                {
                    bluetoothButton.setVisibility(View.GONE);
                    if (CallAudioManager.Companion.getInstance().isWiredHeadsetConnected()) {
                        CallAudioManager.Companion.getInstance().routeToEarpiece();
                        updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.EARPIECE);
                    } else {
                        CallAudioManager.Companion.getInstance().routeToSpeaker();
                        updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.SPEAKER);
                    }
                } else if (audioDeviceState == CallAudioManager.AudioDeviceState.EARPIECE) {
                    if (CallAudioManager.Companion.getInstance().isBluetoothAvailable()) {
                        CallAudioManager.Companion.getInstance().routeToBluetooth();
                        updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.BLUETOOTH);
                    } else {
                        CallAudioManager.Companion.getInstance().routeToSpeaker();
                        updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.SPEAKER);
                    }
                }

            }
        });

    }

    /**
     * Main-thread handler shared by the control and system bar timers and the touch-driven hide
     * timer.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Joins the OpenTok session given by a push or by polling. The early return keeps a second
     * delivery from building a second session, the custom audio driver is installed only when none
     * is set yet, and the listeners are attached before connect so the connection callbacks reach
     * this activity.
     */
    private void connectSession(String sessionID, String tokenId) {

        if (session != null) {
            return;
        }
        if (AudioDeviceManager.getAudioDevice() == null)
            AudioDeviceManager.setAudioDevice(new CustomAudioDriverTok(this));

        this.token = tokenId;
        this.sessionId = sessionID;

        Session.Builder builder = new Session.Builder(this, "YOUR_OPENTOK_API_KEY", sessionId);

        // The proxy is applied only when TokProxyUtils holds a non-empty address.
        if (!TokProxyUtils.Companion.getInstance().getProxyIp().isEmpty()) {
            builder.setProxyUrl(TokProxyUtils.Companion.getInstance().getProxyIp());
        }
        session = builder.build();

        session.setSessionListener(this);

        session.setConnectionListener(this);
        session.connect(tokenId);

        subscriberContainer.setOnTouchListener(touchListener);

        // Session details have arrived, so the timeout kept in TokCallUtils is cancelled before
        // connecting completes.
        cancelTokTimeout();
        CallLogUtils.logCall(AppLoggingTags.SESSION_CONNECTING, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
    }


    /**
     * Armed by startCall; if no remote stream arrives within 90 seconds, the timeout is logged and
     * sent to the server and the call ends with endCall(false), since timeoutCall has already told
     * the server. onStreamReceived and endCall cancel it.
     */
    private void startRequestTimeout() {
        requestTimeoutHandler = new Handler(Looper.getMainLooper());
        requestTimeoutRunnable = new Runnable() {
            public void run() {
                CallLogUtils.logCall(AppLoggingTags.CALL_REQUEST_TIMEOUT, TokCallUtils.videoCallId, null, null, professionalObject, false);
                TokCallUtils.timeoutCall(professionalObject.getObjectId(), null);
                setCallResult();
                endCall(false);
            }
        };
        requestTimeoutHandler.postDelayed(requestTimeoutRunnable, 90 * 1000);
    }

    /**
     * Needs the layout already set and professionalObject non-null; it must run before
     * handleIntent, which enables the hang button and may call startCall, both of which use these
     * views.
     */
    private void initViews() {
        loadingText = findViewById(R.id.video_call_loading);
        profInfoLayout = findViewById(R.id.prof_info_layout);
        bluetoothButton = findViewById(R.id.blutooth_fab);
        callEndedText = findViewById(R.id.call_ended);

        profNameText = findViewById(R.id.prof_name);
        profImage = findViewById(R.id.prof_image);
        callStateText = findViewById(R.id.call_state);
        callStateText.setText(R.string.calling);

        hangFab = findViewById(R.id.hang_fab);
        // The hang button starts dimmed with no click listener until enableHangButton runs.
        hangFab.setAlpha((float) 0.3);

        answerFab = findViewById(R.id.answer_fab);
        setAnswerListener();

        fabsSeparator = findViewById(R.id.fabs_separator);

        fullscreenContent = findViewById(R.id.fullscreen_content);

        /* Set listener to trigger swapping the two videos. */
        publisherContainer = findViewById(R.id.publisher_container);
        publisherContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapVideoViews();
            }
        });

        subscriberContainer = findViewById(R.id.subscriber_container);


        videoMuteButton = findViewById(R.id.video_mute);
        audioMuteButton = findViewById(R.id.audio_mute);
        switchCameraButton = findViewById(R.id.switch_camera);

        // init surface view with camera
        cameraPreview = new SurfaceViewWithCamera(this);

        // The preview is inserted at index 0 so it is drawn before, and thus beneath, the other
        // children of the fullscreen container.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cameraPreview.setLayoutParams(layoutParams);
        fullscreenContent.addView(cameraPreview, 0);
        controlsVisible = true;
        controlsView = findViewById(R.id.fullscreen_content_controls);

        // Shows only the first dash-separated segment of the professional's name, as
        // MyUtility.firstDashSegment returns it.
        profNameText.setText(MyUtility.firstDashSegment(professionalObject.getString(Professional.NAME)));

        // An uploaded photo file is loaded from FILES_URL plus the file name; otherwise the PHOTO
        // field is read as a string and loaded as is.
        String photoImg = professionalObject.getParseFile(Professional.PHOTO) != null ?
                DefaultConfig.FILES_URL + professionalObject.getParseFile(Professional.PHOTO).getName() :
                professionalObject.getString(Professional.PHOTO);
        GlideApp.with(this).load(photoImg).into(profImage);

        audioMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAudio();
            }
        });

        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAudioOutput();
            }
        });

        videoMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVideo();
            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCamera();
            }
        });

    }

    /**
     * Run through finishRunnable: releases the shared audio manager, stops any tone, hands the
     * result to the caller and finishes.
     */
    private void finishActivity() {
        CallAudioManager.Companion.getInstance().release();
        showLockScreenIfNeeded();
        MediaUtils.stopTones();
        setActivityResult();
        finish();
    }

    /**
     * Refuses to answer while another audio or OpenTok call is active. Without permissions it asks
     * for them under request code 125, and onRequestPermissionsResult starts the call once all are
     * granted. After answering, the hang button stays disabled until callCallback.onSuccess
     * enables it.
     */
    private void onAnswerClicked(View view) {
        if ((TokSessionUtils.isAudioInCall(this) || TokCallUtils.activeCallId != null)) {
            showYouHaveAnActiveCall();
            return;
        }
        if (PermissionUtils.hasCallPermissions(this)) {
            incomingCall.logCallMeEvent(AppLoggingTags.CALL_ME_ANSWERED, null, null, null, this);
            startCall(AppLoggingTags.CALL_ME_STARTED);
            disableHangButton();
        } else
            PermissionUtils.requestCallPermissions(this, 125);
    }

    /**
     * Called only from onConnected, so the session exists; the publisher's surface is set on top
     * so it is drawn over the subscriber's surface, and publish runs after the view is added.
     */
    private void startPublishing() {
        publisher = new Publisher.Builder(this).build();
        setPublisherZOrderOnTop(true);
        publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL);
        publisher.setPublisherListener(this);
        publisherContainer.addView(publisher.getView());

        session.publish(publisher);
        CallLogUtils.logCall(AppLoggingTags.PUBLISHING, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
    }

    /**
     * Releases the preview's camera and removes its view; a no-op once the field is null.
     */
    private void removeCameraPreview() {
        if (cameraPreview != null) {
            cameraPreview.releaseCamera();
            fullscreenContent.removeView(cameraPreview);
        }
    }

    private void setAnswerListener() {
        if (answerFab != null) answerFab.setOnClickListener(this::onAnswerClicked);
    }

    /**
     * Builds the result for a caller waiting on this activity: params[0], when given, is stored as
     * a boolean "prof_status", so the busy error's setCallResult(true) returns a status of true
     * alongside the professional. Returns early, leaving the result null, when a request object
     * exists.
     */
    private void setCallResult(final Object... params) {
        if (requestObject != null) // check if user has request if yes then the call result will get in onMessageReceived at MainActivity
            return;
        resultIntent = new Intent(); // passing result to MainActivity (in case of sticky button)
        if (params != null && params.length > 0)
            resultIntent.putExtra("prof_status", (boolean) params[0]);
        resultIntent.putExtra("prof_obj", professionalObject);
    }

    /**
     * Only a GLSurfaceView renderer can be reordered, so other view types are left as they are;
     * the publisher must already exist.
     */
    private void setPublisherZOrderOnTop(boolean onTop) {
        if (!(publisher.getView() instanceof GLSurfaceView))
            return;
        GLSurfaceView publisherView = (GLSurfaceView) publisher.getView();
        publisherView.setZOrderOnTop(onTop);
    }

    /**
     * Sets the tertiary option through MyUtility and returns RESULT_OK with whatever resultIntent
     * holds, possibly null.
     */
    private void setActivityResult() {
        MyUtility.setTertiaryOption(true);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Same as the publisher version, for the subscriber's view.
     */
    private void setSubscriberZOrderOnTop(boolean onTop) {
        if (!(subscriber.getView() instanceof GLSurfaceView))
            return;
        GLSurfaceView subscriberView = (GLSurfaceView) subscriber.getView();
        subscriberView.setZOrderOnTop(onTop);
    }


    /**
     * Restores the system bars at once, cancels a pending hide of them, and reveals the controls
     * 300 ms later.
     */
    @SuppressLint("InlinedApi")
    private void showControls() {
        // Show the system bar
        fullscreenContent.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsVisible = true;
        // Schedule a runnable to show the controls after a delay
        mainHandler.removeCallbacks(hideSystemUiRunnable);
        mainHandler.postDelayed(showControlsRunnable, 300);
    }

    /**
     * Marks the call ACTIVE, cancels its incoming timeout and shows a calling notification, then
     * sets callStarted, starts the audio manager and swaps the answer button for the mute buttons.
     * Finally it consumes a call-me request, sends the call request with callCallback, arms the
     * 90-second request timeout and stops the incoming ring.
     */
    private void startCall(String logTag) {
        incomingCall.setIncomingCallState(IncomingCallState.ACTIVE);
        incomingCall.getEventsHandler().cancelTimeout();
        incomingCall.setNotificationObject(new NotificationObject(false, professionalObject, CallNotificationType.ONGOING, getString(R.string.calling)));
        incomingCall.getNotificationUtils().showUserNotification(this, incomingCall);

        CallMeUtils.setActive(true);

        ((FrutigerLtArabic65BoldTextView) callStateText).setFontWithLang(incomingCall.getLanguage());
        ((FrutigerLtArabic65BoldTextView) loadingText).setFontWithLang(incomingCall.getLanguage());
        callStarted = true;

        setupAudioManager();
        answerFab.setVisibility(View.GONE); // hide answer button
        fabsSeparator.setVisibility(View.GONE);
        audioMuteButton.setVisibility(View.VISIBLE);
        videoMuteButton.setVisibility(View.VISIBLE);
        CallLogUtils.logCall(logTag, null, null, null, professionalObject, false);
        if (callMeBackRequest) {
            UserCallMeBackViewModel.Companion.consumeCallRequest(requestId);
        }
        // The third argument is the professional's own "requestId" field, which is separate from
        // this activity's requestId.
        TokCallUtils.requestCall(professionalObject.getObjectId(), requestObject, professionalObject.getString("requestId"), callCallback, false);
        startRequestTimeout();
        CallRingUtils.stopRinging();
    }

    /**
     * Armed by callCallback.onSuccess: if no join push has connected the session after 10 seconds,
     * joinRunnable asks the server for the session details once.
     */
    private void startJoinTimeout() {
        joinHandler = new Handler(Looper.getMainLooper());
        joinHandler.postDelayed(joinRunnable, 10 * 1000);
    }

    /**
     * The flag is set before the callbacks are removed, so a poll already sent is ignored when its
     * reply comes back.
     */
    private void cancelJoinTimeout() {
        joinCancelled = true;
        if (joinHandler != null) {
            joinHandler.removeCallbacks(joinRunnable);
            joinHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Drops the pending ringing switch so the ringing tone and text never appear after the session
     * connects or the call ends.
     */
    private void cancelRingingTimeout() {
        if (ringingHandler != null) {
            ringingHandler.removeCallbacks(ringingRunnable);
            ringingHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Subscribes to the remote stream; the subscriber container stays invisible until the local
     * stream exists, and if it does not yet exist, onStreamCreated makes it visible later.
     */
    private void subscribeToStream(Stream stream) {
        subscriber = new Subscriber.Builder(this, stream).build();
        subscriber.setSubscriberListener(this);
        subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_FIT,
                BaseVideoRenderer.STYLE_VIDEO_FILL);
        session.subscribe(subscriber);
        subscriberContainer.setVisibility(View.INVISIBLE);
        if (publisherStreamCreated)
            subscriberContainer.setVisibility(View.VISIBLE);
        subscriberContainer.addView(subscriber.getView());
        if (subscriber == null) {
            com.lanlelor.android.utils.Log.remote("OPENTOK", "After initializing mSubscribe is null " + Calendar.getInstance().getTime(), getAnalyticsToken());
        } else {
            com.lanlelor.android.utils.Log.remote("OPENTOK", "After initializing mSubscribe is NOT null " + Calendar.getInstance().getTime(), getAnalyticsToken());
        }
        CallLogUtils.logCall(AppLoggingTags.SUBSCRIBING, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
    }


    /**
     * Fullscreen taps, wired up in onConnected, go through here to flip between the two control
     * states.
     */
    private void toggleControls() {
        if (controlsVisible)
            hideControls();
        else
            showControls();
    }


    /**
     * Does nothing before the publisher exists; the icon is switched along with the published
     * audio state so it reflects the new state.
     */
    private void toggleAudio() {
        if (session != null && publisher != null) {
            if (publisher.getPublishAudio()) {
                // on
                audioMuteButton.setImageResource(R.drawable.muted_audio_off);
                publisher.setPublishAudio(false);
            } else {
                // off
                audioMuteButton.setImageResource(R.drawable.video_mute_audio);
                publisher.setPublishAudio(true);
            }
        }
    }

    /**
     * When bluetooth carries the audio, a tap moves off it: on the modern audio API to the speaker
     * if speaker is preferred, else the earpiece; on the older API to the earpiece if a wired
     * headset is connected, else the speaker. When bluetooth is not active, the tap routes to it.
     */
    private void toggleAudioOutput() {

        if (BuildExtensions.isModernAudioApi()) {
            if (CallAudioManager.Companion.getInstance().isBluetoothActive()) {
                if (CallAudioManager.Companion.getInstance().isSpeakerPreferred()) {
                    CallAudioManager.Companion.getInstance().routeToSpeaker();
                    updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.SPEAKER);
                } else
                {
                    CallAudioManager.Companion.getInstance().routeToEarpiece();
                    updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.EARPIECE);
                }
            } else {
                CallAudioManager.Companion.getInstance().routeToBluetooth();
                updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.BLUETOOTH);
            }
        } else {
            if (CallAudioManager.Companion.getInstance().isBluetoothActive()) {
                if (CallAudioManager.Companion.getInstance().isWiredHeadsetConnected()) {
                    CallAudioManager.Companion.getInstance().routeToEarpiece();
                    updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.EARPIECE);
                } else
                {
                    CallAudioManager.Companion.getInstance().routeToSpeaker();
                    updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.SPEAKER);
                }
            } else {
                CallAudioManager.Companion.getInstance().routeToBluetooth();
                updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.BLUETOOTH);
            }
        }
    }

    /**
     * Only works once publishing has started; the camera id string from getCameraIdForFacing is
     * parsed to the integer the publisher expects, and the counter advances after each switch.
     */
    private void switchCamera() {
        if (session != null && publisher != null) {
            if (cameraIndex % 2 == 0)
                publisher.setCameraId(Integer.parseInt(getCameraIdForFacing(CameraCharacteristics.LENS_FACING_BACK)));
            else
                publisher.setCameraId(Integer.parseInt(getCameraIdForFacing(CameraCharacteristics.LENS_FACING_FRONT)));

            cameraIndex++;
        }
    }

    /**
     * Mirrors toggleAudio for video: no effect before publishing, and the icon changes with the
     * publish flag.
     */
    private void toggleVideo() {
        if (session != null && publisher != null) {
            if (publisher.getPublishVideo()) {
                // on
                videoMuteButton.setImageResource(R.drawable.muted_video_off);
                publisher.setPublishVideo(false);
            } else {
                // off
                videoMuteButton.setImageResource(R.drawable.mute_video);
                publisher.setPublishVideo(true);
            }
        }
    }


    /**
     * Both containers are emptied first because a view can have only one parent; each view is then
     * added to the other container and publisherInMain records the new placement.
     */
    private void swapVideoViews() {
        if (subscriber == null || publisher == null) return;

        publisherContainer.removeAllViews();
        subscriberContainer.removeAllViews();

        if (publisherInMain) {
            // Move publisher to main container
            if (publisher != null) {
                setPublisherZOrderOnTop(false);
                subscriberContainer.addView(publisher.getView());
            }
            // Move subscriber to small container
            if (subscriber != null) {
                setSubscriberZOrderOnTop(true);
                publisherContainer.addView(subscriber.getView());
            }
            publisherInMain = false;
        } else {
            // Move subscriber to main container
            if (subscriber != null) {
                setPublisherZOrderOnTop(true);
                subscriberContainer.addView(subscriber.getView());
            }
            // Move publisher to small container
            if (publisher != null) {
                setSubscriberZOrderOnTop(false);
                publisherContainer.addView(publisher.getView());
            }
            publisherInMain = true;
        }
    }

    /**
     * Only bluetooth shows the "on" icon; earpiece, speaker and earphone all show the off icon.
     */
    private void updateAudioDeviceIcon(CallAudioManager.AudioDeviceState currentDevice) {
        switch (currentDevice) {
            case BLUETOOTH:
                bluetoothButton.setImageResource(R.drawable.shape_bluetooth_on);
                break;
            case EARPIECE:
            case SPEAKER:
            case EARPHONE:
                bluetoothButton.setImageResource(R.drawable.shape_bluetooth_off_video);
                break;
            default:
                break;
        }
    }

    /**
     * Removing the pending hide first restarts the countdown, so the controls hide i ms after the
     * latest touch.
     */
    private void scheduleHideControls(int i) {
        mainHandler.removeCallbacks(hideControlsRunnable);
        mainHandler.postDelayed(hideControlsRunnable, i);
    }

    /**
     * The timeout handler is a static in TokCallUtils; nulling it after removing its work makes
     * later calls no-ops.
     */
    private void cancelTokTimeout() {
        if (TokCallUtils.timeoutHandler != null) {
            TokCallUtils.timeoutHandler.removeCallbacks(TokCallUtils.timeoutRunnable);
            TokCallUtils.timeoutHandler.removeCallbacksAndMessages(null);
            TokCallUtils.timeoutHandler = null;

        }
    }

    /**
     * Dims the hang button and removes its listener so it cannot be tapped.
     */
    private void disableHangButton() {
        if (hangFab != null) {
            hangFab.setAlpha((float) 0.3);
            hangFab.setOnClickListener(null);
        }
    }

    /**
     * Drops the pending 90-second request timeout.
     */
    private void cancelRequestTimeout() {
        if (requestTimeoutHandler != null) {
            requestTimeoutHandler.removeCallbacks(requestTimeoutRunnable);
            requestTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Makes the hang button fully opaque and wires it to hangUp.
     */
    private void enableHangButton() {
        if (hangFab != null) {
            hangFab.setAlpha((float) 1);
            hangFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hangUp();
                }
            });
        }
    }


    /**
     * Runs once: callEnded blocks every later call. It shows the ended state, clears the shared
     * call flags, terminates the repo call, stops phone-call detection and cancels all four timers
     * so none fires after the end. Only a started call with notifyServer set contacts the server,
     * with endCall when the subscriber connected and cancelCall otherwise. The session is then
     * released and finishActivity posted after finishDelay, for example 1500 ms normally or 1 ms
     * from onDestroy.
     */
    public void endCall(boolean notifyServer) {
        if (callEnded) return;

        // Skips the ended UI when the activity is already finishing, as when onDestroy triggers
        // this.
        if (!isFinishing()) {
            showCallEnded();
        }
        callEnded = true;
        CallMeUtils.setActive(false);

        if (incomingCall != null) {
            CallMeUtils.INSTANCE.terminateCall(this, incomingCall);
        }

        PhoneCallDetectionUtils.unregister(this);
        MyUtility.phoneCallObservable.deleteObserver(this);
        TokCallUtils.isCallActivityActive = false;

        cancelRingingTimeout();
        cancelRequestTimeout();
        cancelTokTimeout();
        cancelJoinTimeout();

        MediaUtils.playEndCallTone(this);
        hideVideoLayout();
        // Callers that already told the server, such as the error and push handlers, pass false
        // here so the server gets one request.
        if (callStarted && notifyServer) {
            if (subscriberConnected) {
                CallLogUtils.logCall(AppLoggingTags.CALL_ENDED_BY_USER, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
                TokCallUtils.endCall(professionalObject.getObjectId(), null);
            } else {
                TokCallUtils.cancelCall(professionalObject.getObjectId(), null);
                CallLogUtils.logCall(AppLoggingTags.CALL_CANCELLED, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);

            }
        }

        releaseSession();
        TokCallUtils.activeCallId = null;

        finishHandler.postDelayed(finishRunnable, finishDelay);
    }


    /**
     * Returns the first camera that reports the backward-compatible capability and faces the hint,
     * the back lens when the hint is null; if none matches it returns the first listed id, and
     * null after a CameraAccessException.
     */
    public String getCameraIdForFacing(@Nullable Integer lenCharacteristHint) {
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        /* Sets default camera facing to Back-camera if no facing provided. */
        if (lenCharacteristHint == null)
            lenCharacteristHint = CameraCharacteristics.LENS_FACING_BACK;

        try {
            String[] cameraIds = cameraManager.getCameraIdList();

            for (String camId : cameraIds) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(camId);
                int[] capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);

                for (int capability : capabilities) {
                    if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE &&
                            cameraCharacteristics.get(CameraCharacteristics.LENS_FACING).equals(lenCharacteristHint))
                        return camId;
                }
            }
            return cameraIds[0]; // if no camera with the given facing is found return the first record

        } catch (CameraAccessException e) {
            Log.error("TAG", "getFirstCameraIdFacing: " + e.getMessage());
        }
        return null;
    }

    /**
     * Confirmation dialog: the right "no" button only dismisses, the left "yes" button hangs up
     * and then dismisses.
     */
    public void showEndCallPopup() {
        Popup popup = new Popup(this);

        popup.setPopupTitle(getString(R.string.sure_end_call));

        popup.setRightButtonText(getString(R.string.no));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
            }
        });

        popup.setLeftButtonText(getString(R.string.yes));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                hangUp();
                popup.dismiss();
            }
        });
        popup.show();
    }


    // Event Handlers

    @Override
    public void onBackPressed() {
        // The back key asks for confirmation instead of leaving the call.
        showEndCallPopup();
    }

    /**
     * Until the remote stream is ready, the professional's picture is shown in portrait and hidden
     * in landscape; once streamReady is true, rotation leaves it unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!streamReady) // the receiver profile image when user starts video call and subscriber stream is not ready yet
                if (profImage != null)
                    profImage.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!streamReady && profImage != null)
                profImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnected(Session session) {
        // Session connected: fullscreen taps now toggle controls, tones and the ringing timer
        // stop, the preview is released, and publishing starts before the professional's info is
        // hidden.
        setCallConnected(true);
        AnalyticsUtils.logBranchCustomEvent(AnalyticEvents.VIDEO_CALL_CONNECTED, null);
        CallLogUtils.logCall(AppLoggingTags.SESSION_CONNECTED, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
        Log.debug("opentok", "Session Connected");
        com.lanlelor.android.utils.Log.remote("OPENTOK", "User Connected " + Calendar.getInstance().getTime(), getAnalyticsToken());
        fullscreenContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });
        MediaUtils.stopTones();
        callStateText.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        cancelRingingTimeout();
        removeCameraPreview();
        startPublishing();
        profInfoLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags let the call show over the lock screen, turn the screen on and keep it on;
        // they are added before super.onCreate, and adding these distinct single-bit flags gives
        // the same value as combining them with OR.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD + WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        + WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // Clears the static video call id and the call-me active flag left from any earlier call
        // before this one begins.
        TokCallUtils.videoCallId = null;
        CallMeUtils.setActive(false);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            professionalObject = bundle.getParcelable(Constants.PROFESSIONAL);
            requestObject = bundle.getParcelable(Constants.REQUEST);
            if (professionalObject == null) {
                restartToSplash();
                return;
            }
        }
        // Resets the call log's session id and sets its context to the current user's id when
        // someone is logged in.
        CallLogUtils.sessionId = null;
        if (ParseUser.getCurrentUser() != null)
            CallLogUtils.contextObjectId = ParseUser.getCurrentUser().getObjectId();
        setContentView(R.layout.activity_user_video_call2);

        // Views are built before handleIntent because it may start the call or enable the hang
        // button straight away.
        initViews();
        handleIntent(getIntent());
        GeneralActivity.callType = 1;
        showVideoCall(1);
        // The activity is marked active only if handleIntent did not end the call during creation.
        if (!callEnded)
            TokCallUtils.isCallActivityActive = true;
    }



    @Override protected void onDestroy() {
        // Uses a 1 ms delay and notifyServer true; if the call already ended this endCall returns
        // at once, so a normal finish does not notify twice.
        super.onDestroy();
        finishDelay = 1L;
        endCall(true);
        MyUtility.notificationObservable.deleteObserver(this);
        MyUtility.notificationActionObservable.deleteObserver(this);
    }

    @Override public void onDisconnected(Session session) {

        // The session dropped: the active call id is cleared and the call ends without a server
        // request.
        CallLogUtils.logCall(AppLoggingTags.SESSION_DISCONNECTED, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
        TokCallUtils.activeCallId = null;
        subscriberConnected = false;
        com.lanlelor.android.utils.Log.remote("OPENTOK", "User Disconnected " + Calendar.getInstance().getTime(), getAnalyticsToken());
        endCall(false);

        Log.debug("opentok", "Session Disconnected");

    }

    @Override
    public void onError(Session session, OpentokError error) {
        // Logs the error locally and to the server, sends end or cancel depending on whether the
        // subscriber connected, then calls endCall(false) so no second request is sent.
        Log.debug("opentok", "Session error: " + error.getMessage());
        com.lanlelor.android.utils.Log.remote("OPENTOK", "User Connecting error: " + Calendar.getInstance().getTime() + " " + error.getMessage() + " / " + error.getErrorCode(), getAnalyticsToken());
        CallLogUtils.logCallWithDetails(AppLoggingTags.SESSION_ERROR, String.valueOf(error.getErrorCode().getErrorCode()), error.getMessage(), TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
        TokCallUtils.logCallError(professionalObject.getObjectId(), TokCallUtils.videoCallId, this.session.getSessionId(), null, token, VideoCallObject.SOURCE_SESSION, error.getErrorCode() + " :: " + error.getMessage());
        if (subscriberConnected) {
            TokCallUtils.endCall(professionalObject.getObjectId(), null);
        } else {
            TokCallUtils.cancelCall(professionalObject.getObjectId(), null);
        }
        subscriberConnected = false;
        TokCallUtils.activeCallId = null;
        endCall(false);
    }

    /**
     * Connection events are not used; the stream callbacks drive the call.
     */
    @Override
    public void onConnectionCreated(Session session, Connection connection) {
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
    }

    @Override
    protected void onNewIntent(Intent i) {
        // Later intents go through the same handleIntent checks, so a repeat, a different request
        // or a stale request is sorted there.
        super.onNewIntent(i);
        handleIntent(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 125 comes from onAnswerClicked. The call starts only when the result is non-empty
        // and every permission was granted; otherwise it stays unanswered. Phone-call detection is
        // registered here because onResume skipped it without permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 125: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED)
                            return;
                    }

                    PhoneCallDetectionUtils.register(this);
                    incomingCall.logCallMeEvent(AppLoggingTags.CALL_ME_ANSWERED, null, null, null, this);

                    startCall(AppLoggingTags.CALL_ME_STARTED);
                    disableHangButton();
                }
            }
        }
    }

    @Override protected void onResume() {
        // Observers are added on every resume; java.util.Observable ignores an observer already
        // registered, so resumes do not duplicate it. endCall and onDestroy remove them.
        super.onResume();
        if (PermissionUtils.hasCallPermissions(this))
            PhoneCallDetectionUtils.register(this);
        MyUtility.phoneCallObservable.addObserver(this);
        MyUtility.notificationActionObservable.addObserver(this);
        MyUtility.notificationObservable.addObserver(this);
    }

    /**
     * Set when the local stream exists; subscribeToStream reads it to decide whether the remote
     * view may be shown at once.
     */
    boolean publisherStreamCreated = false;

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        // The local stream is live: the subscriber container and the mute and switch buttons
        // become visible, and the bluetooth toggle appears when a headset is available, lit if it
        // is already active.
        CallLogUtils.logCall(AppLoggingTags.PUBLISHER_STREAM_CREATED, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
        com.lanlelor.android.utils.Log.debug("opentok", "Stream created ");
        com.lanlelor.android.utils.Log.remote("OPENTOK", "User Publishing Stream Created " + Calendar.getInstance().getTime(), getAnalyticsToken());

        subscriberContainer.setVisibility(View.VISIBLE);
        publisherStreamCreated = true;
        if (subscriber == null) {
            com.lanlelor.android.utils.Log.remote("OPENTOK", "After User Publishing Stream is null " + Calendar.getInstance().getTime(), getAnalyticsToken());
        } else {
            com.lanlelor.android.utils.Log.remote("OPENTOK", "After User Publishing Stream added subscriber " + Calendar.getInstance().getTime(), getAnalyticsToken());
        }

        videoMuteButton.setVisibility(View.VISIBLE);
        audioMuteButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        if (CallAudioManager.Companion.getInstance().isBluetoothAvailable()) {
            bluetoothButton.setVisibility(View.VISIBLE);
            if (CallAudioManager.Companion.getInstance().isBluetoothActive())
                updateAudioDeviceIcon(CallAudioManager.AudioDeviceState.BLUETOOTH);
        }

    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        // Only logged; the call goes on.
        CallLogUtils.logCall(AppLoggingTags.PUBLISHER_STREAM_DESTROYED, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
        com.lanlelor.android.utils.Log.debug("opentok", "Stream destroyed ");
        com.lanlelor.android.utils.Log.remote("OPENTOK", "User Publishing Stream Destroyed " + Calendar.getInstance().getTime(), getAnalyticsToken());

    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        // The remote stream was dropped, which ends the call without a server request.
        CallLogUtils.logCall(AppLoggingTags.STREAM_DROPPED, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
        com.lanlelor.android.utils.Log.debug("opentok", "Stream Dropped");
        com.lanlelor.android.utils.Log.remote("OPENTOK", "User Stream Dropped " + Calendar.getInstance().getTime(), getAnalyticsToken());
        endCall(false);
    }

    /**
     * Set when the remote stream arrives; onConfigurationChanged stops managing the profile
     * picture from then on.
     */
    private boolean streamReady = false;

    @Override public void onStreamReceived(Session session, Stream stream) {
        // The remote stream marks the call as answered: the notification shows it in progress, the
        // 90-second request timeout is cancelled and the stream is subscribed.
        remoteStreamReceived = true;
        CallLogUtils.logCall(AppLoggingTags.STREAM_RECEIVED, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
        com.lanlelor.android.utils.Log.debug("opentok", "Stream Received");
        com.lanlelor.android.utils.Log.remote("OPENTOK", "User Stream Received " + Calendar.getInstance().getTime(), getAnalyticsToken());
        streamReady = true;
        incomingCall.setNotificationObject(new NotificationObject(false, professionalObject, CallNotificationType.ONGOING, getString(R.string.call_in_progress)));
        incomingCall.getNotificationUtils().showUserNotification(this, incomingCall);
        cancelRequestTimeout();
        subscribeToStream(stream);
    }


    @Override
    public void update(Observable o, Object arg) {
        // Handles push messages, notification actions and phone state. Pushes are ignored once the
        // call ended or the activity is finishing.
        super.update(o, arg);
        if (o instanceof PushObservable) {
            if (callEnded || isFinishing()) return;
            if (arg instanceof JSONObject) {
                JSONObject message = (JSONObject) arg;
                try {
                    // While no call-me is active, a push saying this requestId was consumed,
                    // rejected or timed out ends the call.
                    if (!CallMeUtils.isActive()) {
                        if ((message.has("requestConsumed") || message.has("requestRejected") || message.has("requestTimedOut_user")) && message.has("requestId") && message.getString("requestId").equals(requestId)) {
                            endCall(false);
                        }
                    }

                    // getString throws JSONException when the message has no active call id, which
                    // skips only the end checks here; the session-id block below has its own try.
                    String callId = message.getString(VideoCallObject.ACTIVE_CALL_ID);
                    if (callId != null && callId.equals(TokCallUtils.activeCallId)) {
                        if (message.has(VideoCallObject.END_CALL) || message.has(VideoCallObject.ERROR))
                        {
                            if (message.has(VideoCallObject.ERROR))//error
                            {
                                CallLogUtils.logCall(AppLoggingTags.CALL_ERROR_RECEIVED, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
                            } else if (message.has(VideoCallObject.END_CALL))//endCall
                            {
                                CallLogUtils.logCall(AppLoggingTags.CALL_ENDED_RECEIVED, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
                            }

                            // An end or error push that arrives before the session connected also
                            // builds the caller result.
                            if (!isCallConnected())
                                setCallResult();

                            endCall(false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A push with a session id, while an active call id is set, connects the session
                // and stops the polling fallback.
                if (message.has(VideoCallObject.SESSION_ID) && TokCallUtils.activeCallId != null) {
                    try {
                        com.lanlelor.android.utils.Log.remote("Opentok", "the video join user is success " + Calendar.getInstance().getTime(), getAnalyticsToken());
                        connectSession(message.getString(VideoCallObject.SESSION_ID), message.getString(VideoCallObject.TOKEN));
                        CallLogUtils.logCall(AppLoggingTags.JOIN_RECEIVED_PUSH, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
                        cancelJoinTimeout();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (o instanceof NotificationActionObservable) {
            // A string action ends the call only when it matches this call's request id; any other
            // argument ends it unconditionally.
            if (arg instanceof String) {
                if (incomingCall != null && arg.equals(incomingCall.getRequestId()))
                    endCall(true);
            } else
                endCall(true);
        } else if (o instanceof PhoneCallObservable) {
            // An answered or placed phone call interrupts the video call: the server gets end or
            // cancel first, then endCall(false).
            if (arg != null && arg.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                CallLogUtils.logCall(AppLoggingTags.PHONE_CALL_INTERRUPTED, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
                if (subscriberConnected)
                    TokCallUtils.endCall(professionalObject.getObjectId(), null);
                else
                    TokCallUtils.cancelCall(professionalObject.getObjectId(), null);
                endCall(false);
            }
        }
    }


    // Subscriber Event Listeners


    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        // From here on, endings are reported to the server as endCall rather than cancelCall.
        CallLogUtils.logCall(AppLoggingTags.SUBSCRIBER_CONNECTED, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
        subscriberConnected = true;
        com.lanlelor.android.utils.Log.remote("OPENTOK", "User Subscription connected " + Calendar.getInstance().getTime(), getAnalyticsToken());
    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        CallLogUtils.logCall(AppLoggingTags.SUBSCRIBER_DISCONNECTED, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
        // Only clears the flag; the call itself ends through the stream or session callbacks.
        subscriberConnected = false;
        com.lanlelor.android.utils.Log.remote("OPENTOK", "User Subscription disconnected " + Calendar.getInstance().getTime(), getAnalyticsToken());
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        // The server error log gets the live session's id or "NULL", while the call log uses the
        // stored sessionId field; a null error is logged with code -1.
        String sessionId = session != null ? session.getSessionId() : "NULL";
        if (opentokError != null) {
            CallLogUtils.logCallWithDetails(AppLoggingTags.SUBSCRIBER_ERROR, String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), TokCallUtils.videoCallId, this.sessionId, token, professionalObject, false);
            TokCallUtils.logCallError(professionalObject.getObjectId(), TokCallUtils.videoCallId, sessionId, null, token, VideoCallObject.SOURCE_SUBSCRIBER, opentokError.getErrorCode() + " :: " + opentokError.getMessage());
            com.lanlelor.android.utils.Log.remote("OPENTOK", "User Subcriber Stream error: " + Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), getAnalyticsToken());
        } else {
            CallLogUtils.logCallWithDetails(AppLoggingTags.SUBSCRIBER_ERROR, "-1", "UNKNOWN_ERROR", TokCallUtils.videoCallId, this.sessionId, token, professionalObject, false);
            TokCallUtils.logCallError(professionalObject.getObjectId(), TokCallUtils.videoCallId, sessionId, null, token, VideoCallObject.SOURCE_SUBSCRIBER, "No Error Message");
            com.lanlelor.android.utils.Log.remote("OPENTOK", "User Subcriber Stream error: " + Calendar.getInstance().getTime(), getAnalyticsToken());
        }
        // After the error the server receives end or cancel, then endCall(false) avoids a second
        // request.
        if (subscriberConnected) {
            TokCallUtils.endCall(professionalObject.getObjectId(), null);
        } else {
            TokCallUtils.cancelCall(professionalObject.getObjectId(), null);
        }
        subscriberConnected = false;
        endCall(false);
    }

    // Polls the session info when no join push has arrived in time
    private final Runnable joinRunnable = new Runnable() {
        @Override
        public void run() {
            TokCallUtils.fetchSessionInfo(new VideoCallCallback() {
                @Override
                public void onSuccess(@Nullable Object obj) {
                    // A reply after the push path or endCall cancelled the join is dropped;
                    // otherwise the session connects with the SESSION_TOKEN field, a different key
                    // from the push's TOKEN.
                    if (joinCancelled) return;
                    ParseObject parseObject = (ParseObject) obj;
                    connectSession(parseObject.getString(VideoCallObject.SESSION_ID), parseObject.getString(VideoCallObject.SESSION_TOKEN));
                    CallLogUtils.logCall(AppLoggingTags.JOIN_RECEIVED_POLLING, TokCallUtils.videoCallId, sessionId, token, professionalObject, false);
                }

                @Override
                public void onFailure(@Nullable Object obj) {
                    // Failures that are not ParseException are ignored, and the poll is not
                    // retried.
                    if (!(obj instanceof ParseException) || obj == null) return;
                    if (joinCancelled) return;
                    ParseException e = (ParseException) obj;
                    String s = e.getCode() + " / " + e.getMessage();
                    CallLogUtils.logCall(AppLoggingTags.JOIN_POLLING_FAILED + " : " + s, TokCallUtils.videoCallId, null, null, professionalObject, false);

                }
            });
        }
    };

    private final VideoCallCallback callCallback = new VideoCallCallback() {

        @Override
        public void onSuccess(@Nullable Object obj) {
            // This returns when either condition holds, so a reply that arrives after the call
            // ended or while the activity is finishing does not arm the timers.
            if (isFinishing() || callEnded) return;
            // The request reached the server: the hang button becomes usable and the 10-second
            // ringing and join timers start.
            enableHangButton();
            if (callMeBackRequest)
                incomingCall.logCallMeEvent(AppLoggingTags.CALL_REQUEST_SUCCESS, TokCallUtils.videoCallId, null, null, UserVideoCallActivity.this);
            CallLogUtils.logCall(AppLoggingTags.CALL_REQUEST_SUCCESS, TokCallUtils.videoCallId, null, null, professionalObject, false);
            startRingingTimeout();
            startJoinTimeout();
        }

        @Override
        public void onFailure(@Nullable Object obj) {
            // A null result does nothing. Otherwise the server's message is compared with each
            // VideoCallErrors code as a string, for example the text of ProInCall's code selects
            // the busy branch, which plays the busy tone and builds the result with status true.
            ParseException e = (ParseException) obj;
            if (e != null) {
                String messageText;
                if (e.getCode() == Errors.UnhandledError.getCode()) {
                    if (e.getMessage().equals(String.valueOf(VideoCallErrors.ProInCall.getCode()))) {
                        MediaUtils.playBusyTone(UserVideoCallActivity.this);
                        messageText = getString(R.string.professional_is_busy_with_video_call_error);
                        showErrorMessage(getString(R.string.professional_is_busy_with_video_call));
                        setCallResult(true);
                    } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.UserInCall.getCode()))) {
                        messageText = getString(R.string.user_is_already_in_call_error);
                        showErrorMessage(getString(R.string.user_is_already_in_call));
                    } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.ProNotAvailableForCall.getCode()))) {
                        messageText = getString(R.string.professional_not_available_for_video_call_error);
                        showErrorMessage(getString(R.string.professional_not_available_for_video_call));
                        setCallResult();
                    } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.NotEnoughBalance.getCode()))) {
                        messageText = getString(R.string.upload_not_enough_balance_error);
                        showErrorMessage(getString(R.string.upload_not_enough_balance));
                    } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.DataError.getCode())) || e.getMessage().equals(String.valueOf(VideoCallErrors.DataError2.getCode()))) {
                        messageText = getString(R.string.could_not_query_database);
                        ClientErrorLogUtils.logError(e);
                        showErrorMessage(getString(R.string.error_occured));
                    } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.ProNotFound.getCode()))) {
                        messageText = getString(R.string.prof_no_ability);
                        ClientErrorLogUtils.logError(e);
                        showErrorMessage(getString(R.string.error_occured));
                    } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.UserBalanceNotFound.getCode()))) {
                        messageText = getString(R.string.user_balance_not_found);
                        ClientErrorLogUtils.logError(e);
                        showErrorMessage(getString(R.string.error_occured));
                    } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.NotAbleToNotifyPro.getCode())) || e.getMessage().equals(String.valueOf(VideoCallErrors.NotAbleToNotifyPro2.getCode()))) {
                        messageText = getString(R.string.reader_no_installation_or_logged_out);
                        ClientErrorLogUtils.logError(e);
                        showErrorMessage(getString(R.string.error_occured));
                    } else {
                        messageText = getString(R.string.error_occured_error);
                        ClientErrorLogUtils.logError(e);
                        showErrorMessage(getString(R.string.error_occured));
                    }
                    // Every unhandled-code failure logs the server's message with the chosen text,
                    // and call-me requests also log the event.
                    CallLogUtils.logCallWithDetails(AppLoggingTags.CALL_REQUEST_FAILED, e.getMessage(), messageText, TokCallUtils.videoCallId, null, null, professionalObject, false);
                    if (callMeBackRequest)
                        incomingCall.logCallMeEvent(AppLoggingTags.CALL_REQUEST_FAILED, TokCallUtils.videoCallId, messageText, e.getMessage(), UserVideoCallActivity.this);
                } else {
                    // Any other error code gets a generic message; the code itself is logged for
                    // call-me requests.
                    CallLogUtils.logCall(AppLoggingTags.CALL_REQUEST_FAILED, TokCallUtils.videoCallId, null, null, professionalObject, false);
                    if (callMeBackRequest)
                        incomingCall.logCallMeEvent(AppLoggingTags.CALL_REQUEST_FAILED, TokCallUtils.videoCallId, getString(R.string.error_occured), String.valueOf(e.getCode()), UserVideoCallActivity.this);
                    ClientErrorLogUtils.logError(e);
                    showErrorMessage(getString(R.string.error_occured));
                }

                // A failed call-me request is marked as errored through the view model.
                if (callMeBackRequest)
                    UserCallMeBackViewModel.Companion.errorCallRequest(requestId);
            }
        }
    };

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        // Same handling as the subscriber error, except subscriberConnected is left as it is
        // before endCall(false) runs.
        String sessionId = session != null ? session.getSessionId() : "NULL";
        if (opentokError != null) {
            CallLogUtils.logCallWithDetails(AppLoggingTags.PUBLISHER_ERROR, String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), TokCallUtils.videoCallId, this.sessionId, token, professionalObject, false);
            TokCallUtils.logCallError(professionalObject.getObjectId(), TokCallUtils.videoCallId, sessionId, null, token, VideoCallObject.SOURCE_PUBLISHER, opentokError.getErrorCode() + " :: " + opentokError.getMessage());
            com.lanlelor.android.utils.Log.remote("OPENTOK", "User Publish Stream error: " + Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), getAnalyticsToken());
        } else {
            CallLogUtils.logCallWithDetails(AppLoggingTags.PUBLISHER_ERROR, "-1", "UNKNOWN_ERROR", TokCallUtils.videoCallId, this.sessionId, token, professionalObject, false);
            TokCallUtils.logCallError(professionalObject.getObjectId(), TokCallUtils.videoCallId, sessionId, null, token, VideoCallObject.SOURCE_PUBLISHER, "No Error Message");
            com.lanlelor.android.utils.Log.remote("OPENTOK", "User Publish Stream error: " + Calendar.getInstance().getTime(), getAnalyticsToken());
        }
        if (subscriberConnected) {
            TokCallUtils.endCall(professionalObject.getObjectId(), null);
        } else {
            TokCallUtils.cancelCall(professionalObject.getObjectId(), null);
        }
        endCall(false);
    }

}
