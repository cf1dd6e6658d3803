/*
 * Runs the user's side of a voice call to a professional over an OpenTok session, from the first
 * intent until the screen closes. onCreate reads the professional and an optional call object from
 * the extras, binds the views and passes the intent to handleIntent. handleIntent either closes
 * the screen, waits for the user to answer a call-me-back request, answers automatically, or calls
 * startOutgoingCall at once. The server request goes out through TokCallUtils.startCall and
 * returns to joinCallback. Session details then arrive by push in update() or from the delayed
 * status poll, and both feed connectSession. onConnected publishes audio and onStreamReceived
 * subscribes and enables the controls, while endCall is the single teardown that posts finishCall;
 * static state in TokCallUtils, CallsRepo and CallLogUtils is shared with the rest of the app.
 */
package com.lanlelor.android.basirly;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.images.MYRoundedImageView;
import com.lanlelor.android.model.UserCallMeBackViewModel;
import com.lanlelor.android.raw.BuildExtensions;
import com.lanlelor.android.raw.CallAnalytics;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.Errors;
import com.lanlelor.android.raw.VideoCallErrors;
import com.lanlelor.android.raw.VideoCallObject;
import com.lanlelor.android.raw.database.AppLoggingTags;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.listeners.VideoCallCallback;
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
import com.opentok.android.AudioDeviceManager;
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
 * Besides the OpenTok session, connection, publisher and subscriber listeners it implements, the
 * activity also receives push, notification-action and phone-state events through update(), from
 * the observables it registers in onResume.
 */
public class UserVoiceTokCallActivity extends CallsParentActivity implements
        Session.SessionListener, Session.ConnectionListener, PublisherKit.PublisherListener, SubscriberKit.SubscriberListener {
    /**
     * Sent with the call-permission request from the answer button; onRequestPermissionsResult
     * resumes the call only for this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 139;
    /**
     * Static, so it is shared by every instance; onCreate resets it to false and endCall passes it
     * to the ended tone.
     */
    private static boolean speakerOnEnd = false;
    private final boolean audioCallEnabled = true;
    /**
     * True only when handleIntent took an existing request from CallsRepo; it gates consuming that
     * request, logging call-me events against it and reporting its failure to the view model.
     */
    private boolean hasIncomingCall = false;
    /**
     * Set only by endCall and never cleared, so the teardown runs at most once per instance and
     * late pushes or server callbacks are ignored.
     */
    private boolean callEnded = false;
    private FloatingActionButton hangUpFab;
    private FloatingActionButton answerFab;
    private View fabsSeparator;
    private ImageView bluetoothFab, speakerFab, muteFab;
    private TextView profTitle, callStateText;
    public MYRoundedImageView profileImage;
    /**
     * The professional being called, read from the launching intent; onCreate goes back to the
     * splash screen when it is missing, and the rest of the code reads it without null checks.
     */
    private ParseObject professional;
    /**
     * When the intent carries a call object, setCallResult returns early, and the object is passed
     * on to TokCallUtils.startCall.
     */
    private ParseObject callObject;
    /**
     * Non-null once connectSession has run, which turns any later session details, from the poll
     * or from a push, into a no-op.
     */
    private Session session;
    private Subscriber subscriber;
    private Publisher publisher;
    /**
     * True between the subscriber's onConnected and its disconnect or error; teardown paths use it
     * to tell the server the call ended rather than was cancelled.
     */
    private boolean subscriberConnected = false;
    /**
     * The call entry shared with CallsRepo and the ongoing notification; handleIntent creates it
     * for a direct call or takes it from the repo for a request.
     */
    private IncomingCall incomingCall;
    /**
     * Request id from the intent; later intents and push payloads are compared against it to tell
     * this call apart from others.
     */
    private String requestId;
    /**
     * Proximity wake lock created in onCreate, acquired in onConnected and released in endCall, so
     * the screen turns off near the ear only while the session is connected.
     */
    private PowerManager.WakeLock wakeLock;
    private String sessionToken, sessionId;
    /**
     * Each handler is created when its timer starts; a null handler means that timer never
     * started, which the cancel methods check.
     */
    private Handler callTimeoutHandler, ringingHandler, callMeBackHandler;
    private Runnable callTimeoutRunnable;
    /**
     * Read from every handled intent; a call-me-back screen waits for the answer button instead of
     * calling at once.
     */
    private boolean isCallMeBack;
    private boolean isAutoAnswer;
    /**
     * Set when the remote stream arrives; after that a newly added bluetooth device also shows its
     * button, and rotation no longer shows or hides the profile image.
     */
    private boolean streamReceived = false;
    /**
     * Built by setCallResult and handed to setResult in applyCallResult; it stays null when
     * setCallResult never ran or returned early.
     */
    private Intent resultIntent;
    /**
     * Delay between endCall and finishCall. Paths that close before anything is shown set it to 1
     * ms; a normal hang-up keeps 1500 ms so the ended text is visible.
     */
    private Long endDelayMillis = 1500L; // delay before the screen is closed
    /**
     * Main-thread handler that runs the delayed finish; endCallNow clears it before finishing
     * right away.
     */
    private final Handler endHandler = new Handler(Looper.getMainLooper());
    private final Runnable endCallRunnable = this::finishCall;
    /**
     * Set only in startOutgoingCall and never reset, so handleIntent treats every later intent as
     * arriving during an existing call.
     */
    private boolean callStarted;

    private void clearPendingWork() {
    }

    /**
     * Posted 10 s after the server accepts the call. It switches audio to communication mode,
     * plays the ringing tone and changes the status text and notification to ringing;
     * onStreamReceived and endCall cancel it.
     */
    private final Runnable ringingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (CallAudioManager.Companion.getInstance() != null) {
                CallAudioManager.Companion.getInstance().setCommunicationMode();
            }
            MediaUtils.playRingingTone(UserVoiceTokCallActivity.this);
            callStateText.setText(R.string.ringing);
            incomingCall.setNotificationObject(new NotificationObject(true, professional, CallNotificationType.ONGOING, getString(R.string.ringing)));
            incomingCall.getNotificationUtils().showUserNotification(UserVoiceTokCallActivity.this, incomingCall);
        }
    };

    /**
     * Started from joinCallback's success; cancelRingingTimeout removes the runnable from this
     * handler.
     */
    private void startRingingTimeout() {
        ringingHandler = new Handler(Looper.getMainLooper());
        ringingHandler.postDelayed(ringingTimeoutRunnable, 10_000); // 10 seconds
    }

    /**
     * Called from startOutgoingCall. It starts routing on the earpiece, then follows device
     * changes: an added bluetooth device takes the audio, and a removed one hands it to the
     * speaker or earpiece depending on whether the speaker was on.
     */
    private void setupAudioRouting() {
        CallAudioManager.Companion.getInstance().setCommunicationMode();
        CallAudioManager.Companion.getInstance().startListening();
        CallAudioManager.Companion.getInstance().routeToEarpiece();
        CallAudioManager.Companion.getInstance().setDeviceStatusListener(new CallAudioManager.CallAudioManagerDeviceStatus() {
            @Override
            public void onDeviceAdded(CallAudioManager.AudioDeviceState deviceState) {
                switch (deviceState) {
                    case BLUETOOTH:
                        CallAudioManager.Companion.getInstance().routeToBluetooth();
                        // Before the stream arrives the bluetooth button stays hidden;
                        // setupCallControls shows it later if a device is available then.
                        if (streamReceived) {
                            bluetoothFab.setVisibility(View.VISIBLE);
                        }
                        updateAudioIcons(CallAudioManager.AudioDeviceState.BLUETOOTH);
                        break;
                    case EARPIECE:
                        CallAudioManager.Companion.getInstance().routeToEarpiece();
                        updateAudioIcons(CallAudioManager.AudioDeviceState.EARPIECE);
                        break;
                }
            }

            @Override
            public void onDeviceRemoved(CallAudioManager.AudioDeviceState deviceState) {
                if (deviceState == CallAudioManager.AudioDeviceState.BLUETOOTH) {
                    bluetoothFab.setVisibility(View.GONE);
                    if (CallAudioManager.Companion.getInstance().isSpeakerOn()) {
                        CallAudioManager.Companion.getInstance().routeToSpeaker();
                        updateAudioIcons(CallAudioManager.AudioDeviceState.SPEAKER);
                    } else {
                        CallAudioManager.Companion.getInstance().routeToEarpiece();
                        updateAudioIcons(CallAudioManager.AudioDeviceState.EARPIECE);
                    }
                } else if (deviceState == CallAudioManager.AudioDeviceState.EARPIECE) {
                    if (CallAudioManager.Companion.getInstance().isBluetoothAvailable()) {
                        CallAudioManager.Companion.getInstance().routeToBluetooth();
                        updateAudioIcons(CallAudioManager.AudioDeviceState.BLUETOOTH);
                    } else if (CallAudioManager.Companion.getInstance().isSpeakerOn()) {
                        CallAudioManager.Companion.getInstance().routeToSpeaker();
                        updateAudioIcons(CallAudioManager.AudioDeviceState.SPEAKER);
                    }
                }
            }
        });
    }

    /**
     * Joins the session at most once, because the early return makes repeated session details from
     * the poll and from pushes harmless. Connecting is asynchronous and reports back through
     * onConnected or onError.
     */
    private void connectSession(String sessionId, String sessionToken) {
        if (session != null) {
            return;
        }

        // AudioDeviceManager holds one static audio device, so the custom driver is installed only
        // if none is set yet.
        if (AudioDeviceManager.getAudioDevice() == null) {
            AudioDeviceManager.setAudioDevice(new CustomAudioDriverTok(this));
        }

        callStateText.setText(R.string.please_wait);

        this.sessionToken = sessionToken;
        this.sessionId = sessionId;

        Log.debug("AUDIO_FOCUS", "initializing session");
        Session.Builder builder = new Session.Builder(MyUtility.getContext(), "YOUR_OPENTOK_API_KEY", sessionId);
        // Apply proxy if available
        if (!TokProxyUtils.Companion.getInstance().getProxyIp().isEmpty()) {
            builder.setProxyUrl(TokProxyUtils.Companion.getInstance().getProxyIp());
        }
        session = builder.build();
        session.setSessionListener(this);
        session.setConnectionListener(this);
        session.connect(sessionToken);
        // Once session details have arrived, the shared TokCallUtils timeout handler is stopped
        // and cleared.
        cancelTokHandler();
        CallLogUtils.logCall(AppLoggingTags.SESSION_INITIALIZING, TokCallUtils.callRecordId, this.sessionId, sessionToken, professional, true);
    }

    /**
     * Gives the call 90 s to get a remote stream. If onStreamReceived has not cancelled it by
     * then, the server is told the call timed out, a result is prepared and the call ends with the
     * ended text shown.
     */
    private void startCallTimeout() {
        callTimeoutHandler = new Handler(Looper.getMainLooper());
        callTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                CallLogUtils.logCall(AppLoggingTags.CALL_TIMED_OUT, TokCallUtils.callRecordId, null, null, professional, true);
                TokCallUtils.timeoutCall(professional.getObjectId(), null);
                // The result is prepared before endCall so that resultIntent exists when the
                // delayed finishCall applies it.
                setCallResult();
                endCall(false, true);
            }
        };
        callTimeoutHandler.postDelayed(callTimeoutRunnable, 90_000);
    }

    /**
     * Must run after professional is set, because it reads the name and image. Hang-up starts
     * dimmed with no listener, and speaker and mute start at half alpha (128 of 255) until
     * setupCallControls makes them opaque.
     */
    private void bindViews() {
        profTitle = findViewById(R.id.prof_title);
        profileImage = findViewById(R.id.prof_image);
        callStateText = findViewById(R.id.call_state);
        callStateText.setText(R.string.calling);
        hangUpFab = findViewById(R.id.hang_fab);
        hangUpFab.setAlpha(0.3f);
        answerFab = findViewById(R.id.answer_fab);
        setupAnswerButton();
        fabsSeparator = findViewById(R.id.fabs_separator);
        bluetoothFab = findViewById(R.id.blutooth_fab);
        speakerFab = findViewById(R.id.speaker_fab);
        speakerFab.setImageAlpha(128);
        muteFab = findViewById(R.id.mute_fab);
        muteFab.setImageAlpha(128);

        profTitle.setText(MyUtility.firstDashSegment(professional.getString(Professional.NAME)));

        String profileImageUrl;
        // The image field holds either a Parse file, whose name is appended to the files base URL,
        // or a plain string stored under the same key, which is used as the address directly.
        if (professional.getParseFile(Professional.IMAGE) != null)
            profileImageUrl = DefaultConfig.FILES_BASE_URL + professional.getParseFile(Professional.IMAGE).getName();
        else
            profileImageUrl = professional.getString(Professional.IMAGE);
        GlideApp.with(this)
                .load(profileImageUrl)
                .into(profileImage);

        // Mute can be pressed before the stream arrives, but toggleMute does nothing until a
        // session and a publisher exist; setupCallControls later replaces this listener.
        muteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });
    }

    /**
     * The last step of every end path, run after endDelayMillis or at once by endCallNow: it
     * releases the audio manager, cleans up, stops any tone, delivers the result and closes the
     * screen.
     */
    private void finishCall() {
        CallAudioManager.Companion.getInstance().release();
        cleanUpCall();
        MediaUtils.stopTone();
        applyCallResult();
        finish();
    }

    /**
     * Publishes audio only (no video track); it is called from onConnected because publishing
     * needs a connected session.
     */
    private void publishStream() {
        publisher = new Publisher.Builder(UserVoiceTokCallActivity.this)
                .videoTrack(false)
                .build();
        publisher.setPublisherListener(UserVoiceTokCallActivity.this);
        session.publish(publisher);
        CallLogUtils.logCall(AppLoggingTags.PUBLISHING, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
    }

    /**
     * Answer button for a call-me-back request. It refuses while another audio call or a current
     * call id exists, starts the call when permissions are granted, and otherwise requests them,
     * in which case onRequestPermissionsResult continues.
     */
    private void setupAnswerButton() {
        if (answerFab != null) {
            answerFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TokSessionUtils.isAudioInCall(UserVoiceTokCallActivity.this) || TokCallUtils.currentCallId != null) {
                        showYouHaveAnActiveCall();
                    } else if (PermissionUtils.hasCallPermissions(UserVoiceTokCallActivity.this)) {
                        incomingCall.logCallMeEvent(AppLoggingTags.CALL_ME_ANSWERED, null, null, null, UserVoiceTokCallActivity.this);
                        startOutgoingCall(AppLoggingTags.CALL_ME_CALL_STARTED);
                        // Hang-up stays disabled until the server accepts the call; joinCallback's
                        // success enables it again.
                        disableHangUp();
                    } else {
                        PermissionUtils.requestCallPermissions(UserVoiceTokCallActivity.this, PERMISSION_REQUEST_CODE);
                    }
                }
            });
        }
    }

    /**
     * Prepares the result for the caller only when no call object was passed. An optional first
     * argument must be a boolean and is stored as prof_status: setCallResult(true) from the busy
     * branch gives prof_status=true plus prof_obj, while setCallResult() gives only prof_obj.
     */
    private void setCallResult(Object... args) {
        if (callObject != null) {
            return;
        }
        resultIntent = new Intent();

        if (args != null && args.length > 0) {
            resultIntent.putExtra("prof_status", (boolean) args[0]);
        }
        resultIntent.putExtra("prof_obj", professional);
    }

    /**
     * RESULT_OK is sent even when resultIntent is still null.
     */
    private void applyCallResult() {
        MyUtility.setSecondaryOption(true);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Starts the call. It marks the entry active, cancels its incoming timeout, switches the
     * notification to calling, sets up audio, swaps ringing for the calling tone and the answer
     * button for speaker and mute. It then asks the server through TokCallUtils.startCall with
     * joinCallback and starts the 90 s timeout; the event tag separates direct calls from answered
     * requests.
     */
    private void startOutgoingCall(String event) {
        // Set before the server request, so handleIntent and hangUp already treat the call as
        // started while the request is pending.
        callStarted = true;
        incomingCall.setIncomingCallState(IncomingCallState.ACTIVE);
        incomingCall.getEventsHandler().cancelTimeout();
        NotificationObject notificationObject = new NotificationObject(true, professional, CallNotificationType.ONGOING, getString(R.string.calling));
        incomingCall.setNotificationObject(notificationObject);
        incomingCall.getNotificationUtils().showUserNotification(UserVoiceTokCallActivity.this, incomingCall);
        CallMeUtils.setActive(true);
        ((FrutigerLtArabic65BoldTextView) callStateText).setFontWithLang(incomingCall.getLanguage());
        setupAudioRouting();
        CallRingUtils.stopRinging();
        MediaUtils.playCallingTone(UserVoiceTokCallActivity.this);
        answerFab.setVisibility(View.GONE);
        fabsSeparator.setVisibility(View.GONE);
        speakerFab.setVisibility(View.VISIBLE);
        muteFab.setVisibility(View.VISIBLE);
        CallLogUtils.logCall(event, null, null, null, professional, true);
        // Only a request taken from the repo is consumed in the view model; a direct call has
        // none.
        if (hasIncomingCall)
            UserCallMeBackViewModel.Companion.consumeCallRequest(incomingCall.getRequestId());
        TokCallUtils.startCall(professional.getObjectId(), callObject, professional.getString("requestId"), joinCallback, true);
        startCallTimeout();
    }

    /**
     * Set by cancelCallMeBackTimeout and never cleared, so a poll response that arrives after
     * session details were pushed, or after the call ended, is ignored.
     */
    private boolean callMeBackCancelled = false;

    /**
     * Started with the ringing timer after the server accepts; 10 s later the call status is
     * polled once, in case no push with session details has arrived.
     */
    private void startCallMeBackTimeout() {
        callMeBackHandler = new Handler(Looper.getMainLooper());
        callMeBackHandler.postDelayed(callMeBackTimeoutRunnable, 10_000);
    }

    /**
     * Asks the server for the call's status. On success it connects with the returned session id
     * and user token unless cancelled; failures are only logged, and the call keeps waiting for a
     * push or for the 90 s timeout.
     */
    private final Runnable callMeBackTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            TokCallUtils.checkCallStatus(new VideoCallCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (!callMeBackCancelled) {
                        // The success object is cast to a ParseObject holding the session id and
                        // user token.
                        ParseObject objectRests = (ParseObject) object;
                        connectSession(objectRests.getString(VideoCallObject.SESSION_ID), objectRests.getString(VideoCallObject.USER_TOKEN));
                        CallLogUtils.logCall(AppLoggingTags.CALL_STATUS_SUCCESS, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
                    }
                }

                @Override
                public void onFailure(Object object) {
                    // Only ParseException failures are logged; other failure objects are ignored.
                    if (object instanceof ParseException) {
                        if (object != null && !callMeBackCancelled) {
                            ParseException parseException = (ParseException) object;
                            String message = parseException.getCode() + " / " + parseException.getMessage();
                            CallLogUtils.logCall(AppLoggingTags.CALL_STATUS_FAILED + " : " + message, TokCallUtils.callRecordId, null, null, professional, true);
                        }
                    }
                }
            });
        }
    };

    /**
     * The flag is set first so that a status request already sent is ignored when it answers;
     * removeCallbacksAndMessages(null) then clears everything on this handler.
     */
    private void cancelCallMeBackTimeout() {
        callMeBackCancelled = true;
        if (callMeBackHandler != null) {
            callMeBackHandler.removeCallbacks(callMeBackTimeoutRunnable);
            callMeBackHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Also stops whichever tone is playing, calling or ringing.
     */
    private void cancelRingingTimeout() {
        MediaUtils.stopTone();
        if (ringingHandler != null) {
            ringingHandler.removeCallbacks(ringingTimeoutRunnable);
            ringingHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Subscribes to the professional's stream; subscriberConnected is set later by the
     * subscriber's onConnected callback.
     */
    private void subscribeToStream(Stream stream) {
        subscriber = new Subscriber.Builder(MyUtility.getContext(), stream).build();
        subscriber.setSubscriberListener(UserVoiceTokCallActivity.this);
        session.subscribe(subscriber);
        if (subscriber == null) {
            Log.remote("OPENTOK", "After initializing mSubscribe is null " + Calendar.getInstance().getTime(), getAnalyticsToken());
        } else {
            Log.remote("OPENTOK", "After initializing mSubscribe is NOT null " + Calendar.getInstance().getTime(), getAnalyticsToken());
        }
        CallLogUtils.logCall(AppLoggingTags.SUBSCRIBING, TokCallUtils.callRecordId, this.sessionId, sessionToken, professional, true);
    }

    /**
     * Flips audio publishing and the mute icon together; it has no effect before the publisher
     * exists.
     */
    private void toggleMute() {
        if (session != null && publisher != null) {
            if (publisher.getPublishAudio()) {
                muteFab.setImageResource(R.drawable.mute_selected);
                publisher.setPublishAudio(false);
            } else {
                muteFab.setImageResource(R.drawable.mute);
                publisher.setPublishAudio(true);
            }
        }
    }

    /**
     * Bluetooth button handler. If bluetooth is the current route, it leaves it for the speaker or
     * earpiece; otherwise it routes to bluetooth. When usesCommunicationDevices() is true the
     * choice follows isSpeakerOn, otherwise it follows wasOnEarpiece; for example, with bluetooth
     * active and wasOnEarpiece true, audio returns to the earpiece.
     */
    private void cycleAudioRoute() {
        if (BuildExtensions.usesCommunicationDevices()) {
            if (CallAudioManager.Companion.getInstance().isBluetoothOn()) {
                if (CallAudioManager.Companion.getInstance().isSpeakerOn()) {
                    CallAudioManager.Companion.getInstance().routeToSpeaker();
                    updateAudioIcons(CallAudioManager.AudioDeviceState.SPEAKER);
                } else {
                    CallAudioManager.Companion.getInstance().routeToEarpiece();
                    updateAudioIcons(CallAudioManager.AudioDeviceState.EARPIECE);
                }
                return;
            }
        } else {
            if (CallAudioManager.Companion.getInstance().isBluetoothOn()) {
                if (CallAudioManager.Companion.getInstance().wasOnEarpiece()) {
                    CallAudioManager.Companion.getInstance().routeToEarpiece();
                    updateAudioIcons(CallAudioManager.AudioDeviceState.EARPIECE);
                } else {
                    CallAudioManager.Companion.getInstance().routeToSpeaker();
                    updateAudioIcons(CallAudioManager.AudioDeviceState.SPEAKER);
                }
                return;
            }
        }

        // Reached only when bluetooth is not the current route.
        CallAudioManager.Companion.getInstance().routeToBluetooth();
        updateAudioIcons(CallAudioManager.AudioDeviceState.BLUETOOTH);
    }

    /**
     * The argument is the speaker state before a toggle: true routes to the earpiece and false to
     * the speaker. For example, toggleSpeaker with the speaker on passes true and ends on the
     * earpiece icon.
     */
    private void setSpeakerOn(boolean on) {
        if (on) {
            CallAudioManager.Companion.getInstance().routeToEarpiece();
            updateAudioIcons(CallAudioManager.AudioDeviceState.EARPIECE);
        } else {
            CallAudioManager.Companion.getInstance().routeToSpeaker();
            updateAudioIcons(CallAudioManager.AudioDeviceState.SPEAKER);
        }
    }

    /**
     * Speaker button handler; the state is read first because routing changes it. From bluetooth
     * it goes to the speaker. Without communication devices and with bluetooth available but
     * inactive, it flips speaker and earpiece if it was on the earpiece, and otherwise routes to
     * bluetooth. Every other case flips between speaker and earpiece.
     */
    private void toggleSpeaker() {
        boolean speakerWasOn = CallAudioManager.Companion.getInstance().isSpeakerOn();
        boolean bluetoothWasOn = CallAudioManager.Companion.getInstance().isBluetoothOn();
        boolean bluetoothBeforeSpeaker = CallAudioManager.Companion.getInstance().isBluetoothAvailable();
        if (BuildExtensions.usesCommunicationDevices()) {
            if (bluetoothWasOn) {
                CallAudioManager.Companion.getInstance().routeToSpeaker();
                updateAudioIcons(CallAudioManager.AudioDeviceState.SPEAKER);
                return;
            }
        } else {
            if (bluetoothWasOn) {
                CallAudioManager.Companion.getInstance().routeToSpeaker();
                updateAudioIcons(CallAudioManager.AudioDeviceState.SPEAKER);
                return;
            }
            if (bluetoothBeforeSpeaker) {
                if (CallAudioManager.Companion.getInstance().wasOnEarpiece()) {
                    setSpeakerOn(speakerWasOn);
                    return;
                } else {
                    CallAudioManager.Companion.getInstance().routeToBluetooth();
                    updateAudioIcons(CallAudioManager.AudioDeviceState.BLUETOOTH);
                    return;
                }
            }
        }

        setSpeakerOn(speakerWasOn);
    }

    /**
     * Runs when the remote stream arrives. It shows the bluetooth button if a device is available
     * and highlights it when it is active, makes speaker and mute fully opaque, and attaches their
     * handlers, replacing the mute listener from bindViews.
     */
    private void setupCallControls() {
        if (CallAudioManager.Companion.getInstance().isBluetoothAvailable()) {
            bluetoothFab.setVisibility(View.VISIBLE);
            if (CallAudioManager.Companion.getInstance().isBluetoothOn()) {
                updateAudioIcons(CallAudioManager.AudioDeviceState.BLUETOOTH);
            }
        }

        speakerFab.setImageAlpha(255);
        muteFab.setImageAlpha(255);

        bluetoothFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleAudioRoute();
            }
        });
        speakerFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSpeaker();
            }
        });
        muteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });
    }

    /**
     * Changes icons only, since callers do the routing. EARPHONE and EARPIECE share the unselected
     * look, and states not listed leave the icons unchanged.
     */
    private void updateAudioIcons(CallAudioManager.AudioDeviceState type) {
        switch (type) {
            case EARPHONE:
            case EARPIECE:
                speakerFab.setImageResource(R.drawable.speaker);
                bluetoothFab.setImageResource(R.drawable.shape_bluetooth_off);
                break;
            case SPEAKER:
                speakerFab.setImageResource(R.drawable.speaker_selected);
                bluetoothFab.setImageResource(R.drawable.shape_bluetooth_off);
                break;
            case BLUETOOTH:
                speakerFab.setImageResource(R.drawable.speaker);
                bluetoothFab.setImageResource(R.drawable.shape_bluetooth_on);
                break;
        }
    }

    /**
     * Stops the handler stored in TokCallUtils and nulls it, so later calls skip it; it runs when
     * session details arrive and in endCall.
     */
    private void cancelTokHandler() {
        if (TokCallUtils.timeoutHandler != null) {
            TokCallUtils.timeoutHandler.removeCallbacks(TokCallUtils.timeoutRunnable);
            TokCallUtils.timeoutHandler.removeCallbacksAndMessages(null);
            TokCallUtils.timeoutHandler = null;
        }
    }

    /**
     * Dims hang-up and removes its listener; enableHangUp restores both.
     */
    private void disableHangUp() {
        if (hangUpFab != null) {
            hangUpFab.setAlpha(0.3f);
            hangUpFab.setOnClickListener(null);
        }
    }


    /**
     * Server reply to TokCallUtils.startCall.
     */
    private final VideoCallCallback joinCallback = new VideoCallCallback() {
        @Override
        public void onSuccess(Object object) {
            // A late success after the call already ended or while the screen is closing must not
            // re-enable controls or start timers.
            if (callEnded || isFinishing()) {
                return;
            }
            // Once the server has accepted, hang-up becomes available and both 10 s timers start:
            // the status poll and the ringing tone.
            enableHangUp();
            if (hasIncomingCall)
                incomingCall.logCallMeEvent(AppLoggingTags.CALL_REQUEST_SUCCESS, TokCallUtils.callRecordId, null, null, UserVoiceTokCallActivity.this);
            CallLogUtils.logCall(AppLoggingTags.CALL_REQUEST_SUCCESS, TokCallUtils.callRecordId, null, null, professional, true);
            startCallMeBackTimeout();
            startRingingTimeout();
        }

        @Override
        public void onFailure(Object error) {
            ParseException e = (ParseException) error;
            if (e == null) {
                return;
            }
            String log;
            if (e.getCode() == Errors.UnhandledError.getCode()) {
                if (e.getMessage().equals(String.valueOf(VideoCallErrors.ProInCall.getCode()))) {
                    MediaUtils.playBusyTone(UserVoiceTokCallActivity.this);
                    log = getString(R.string.professional_is_busy_with_video_call_error);
                    showErrorStatus(getString(R.string.professional_is_busy_with_video_call));
                    // The result is set after showErrorStatus has already called endCall; this
                    // still works because finishCall applies the result only after the delay.
                    setCallResult(true);
                } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.UserInCall.getCode()))) {
                    log = getString(R.string.user_is_already_in_call_error);
                    showErrorStatus(getString(R.string.user_is_already_in_call));
                } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.ProNotAvailableForCall.getCode()))) {
                    log = getString(R.string.professional_not_available_for_video_call_error);
                    showErrorStatus(getString(R.string.professional_not_available_for_video_call));
                    setCallResult();
                } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.NotEnoughBalance.getCode()))) {
                    log = getString(R.string.upload_not_enough_balance_error);
                    showErrorStatus(getString(R.string.upload_not_enough_balance));
                } else {
                    // These server-side failures all show the same generic message to the user,
                    // but each keeps its own log text and is also sent to the client error log.
                    if (e.getMessage().equals(String.valueOf(VideoCallErrors.DataError.getCode())) ||
                            e.getMessage().equals(String.valueOf(VideoCallErrors.DataError2.getCode()))) {
                        log = getString(R.string.could_not_query_database);
                    } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.ProNotFound.getCode()))) {
                        log = getString(R.string.prof_no_ability);
                    } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.UserBalanceNotFound.getCode()))) {
                        log = getString(R.string.user_balance_not_found);
                    } else if (e.getMessage().equals(String.valueOf(VideoCallErrors.NotAbleToNotifyPro.getCode())) ||
                            e.getMessage().equals(String.valueOf(VideoCallErrors.NotAbleToNotifyPro2.getCode()))) {
                        log = getString(R.string.reader_no_installation_or_logged_out);
                    } else {
                        log = getString(R.string.error_occured_error);
                    }
                    ClientErrorLogUtils.logError(e);
                    showErrorStatus(getString(R.string.error_occured));
                }
                // Records both the raw server message and the mapped log text.
                CallLogUtils.logCallWithDetails(AppLoggingTags.CALL_REQUEST_FAILED, e.getMessage(), log, TokCallUtils.callRecordId, null, null, professional, true);
                if (hasIncomingCall)
                    incomingCall.logCallMeEvent(AppLoggingTags.CALL_REQUEST_FAILED, TokCallUtils.callRecordId, log, e.getMessage(), UserVoiceTokCallActivity.this);
            } else {
                CallLogUtils.logCall(AppLoggingTags.CALL_REQUEST_FAILED, TokCallUtils.callRecordId, null, null, professional, true);
                if (hasIncomingCall)
                    incomingCall.logCallMeEvent(AppLoggingTags.CALL_REQUEST_FAILED, TokCallUtils.callRecordId, getString(R.string.error_occured), String.valueOf(e.getCode()), UserVoiceTokCallActivity.this);
                ClientErrorLogUtils.logError(e);
                showErrorStatus(getString(R.string.error_occured));
            }
            // Uses the request id from the intent to mark that request as failed in the view
            // model.
            if (hasIncomingCall)
                UserCallMeBackViewModel.Companion.errorCallRequest(requestId);
        }
    };

    /**
     * Removes the delayed finish before running it directly, so finishCall runs only once; it is
     * used when a new request arrives after this call has ended.
     */
    private void endCallNow() {
        Log.debug("End", "Ending active call from new method");
        endHandler.removeCallbacks(endCallRunnable);
        endHandler.removeCallbacksAndMessages(null);
        endCallRunnable.run();
    }

    /**
     * Hanging up a call-me-back before it has started cancels the request and rejects it.
     * endCall(true, true) then tells the server to end or cancel only if the call had started.
     */
    private void hangUp() {
        if (isCallMeBack && !callStarted) {
            incomingCall.logCallMeEvent(AppLoggingTags.CALL_ME_CANCELLED, null, null, null, this);
            UserCallMeBackViewModel.Companion.rejectCallRequest(incomingCall.getRequestId());
        }
        endCall(true, true);
    }

    /**
     * Unpublishes before disconnecting, then stops capture and detaches both listeners so no
     * further callbacks reach this screen.
     */
    private void releaseSession() {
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
     * Reads an intent, either the first one or a new one. Unknown or expired requests close the
     * screen. A repeat of the current request is ignored, and a different request during a call
     * either reopens a new call screen (if this one ended) or shows a warning. Another active call
     * in the repo also closes the screen. Otherwise a request-less intent becomes a direct call
     * and a request is adopted from the repo, and finally the mode decides between waiting,
     * answering automatically or starting at once.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String receivedRequestId = extras.getString(Constants.REQUEST_ID);
            if (receivedRequestId != null) {
                CallsRepo callsRepo = CallsRepo.INSTANCE;
                // The request is no longer in the repo: the notification service is stopped unless
                // hasSingleCall() is true, notifications are cleared and the screen closes almost
                // at once.
                if (callsRepo.getCall(receivedRequestId) == null) {
                    if (!callsRepo.hasSingleCall()) {
                        stopService(new Intent(this, NotificationService.class));
                    }
                    IncomingNotificationUtils.Companion.clearAllNotifications();
                    // A 1 ms delay and showText false close the screen without showing an ended
                    // state.
                    endDelayMillis = 1L;
                    endCall(false, false);
                    return;
                } else {
                    // A request that is not active and is past its expiry date is terminated; an
                    // active call is not checked for expiry here.
                    if (callsRepo.getCall(receivedRequestId).getIncomingCallState() != IncomingCallState.ACTIVE
                            && callsRepo.getCall(receivedRequestId).getExpiryDate() != null
                            && isExpired(callsRepo.getCall(receivedRequestId).getExpiryDate())) {
                        CallMeUtils.INSTANCE.terminateCall(UserVoiceTokCallActivity.this, callsRepo.getCall(receivedRequestId));
                        endDelayMillis = 1L;
                        endCall(false, false);
                        return;
                    }
                }
            }

            isCallMeBack = extras.getBoolean(Constants.IS_CALL_ME_BACK);
            // The same request while the call runs is a repeated delivery and is ignored.
            if (callStarted && requestId != null
                    && requestId.equals(extras.getString(Constants.REQUEST_ID))) {
                return;
            }
            // Since && binds tighter than ||, this means the call started under a different
            // request id, or it started with no request and the new intent has one. For example,
            // current "a" and new "b" match the first clause.
            if (callStarted && requestId != null
                    && !requestId.equals(extras.getString(Constants.REQUEST_ID))
                    || callStarted && requestId == null
                    && extras.getString(Constants.REQUEST_ID) != null) {
                if (callEnded) {
                    endCallNow();
                    Intent videoIntent = new Intent(this,
                            callActivityClass(!intent.getBooleanExtra(Constants.IS_VIDEO_CALL, false)));
                    // The new screen receives all extras of the incoming intent.
                    videoIntent.putExtras(intent);
                    startActivity(videoIntent);
                } else {
                    showYouHaveAnActiveCall();
                }
                return;
            }
            // The call started without a request and the new intent has none either, so nothing
            // changes.
            if (callStarted && requestId == null) {
                return;
            }

            requestId = extras.getString(Constants.REQUEST_ID);
            Log.debug("request", "The current request is: " + requestId);

            // Any call already active in the repo is terminated and this screen closes at once.
            if (CallsRepo.INSTANCE.hasActiveCall()) {
                CallMeUtils.INSTANCE.terminateCall(UserVoiceTokCallActivity.this, CallsRepo.INSTANCE.getActiveCall());
                endDelayMillis = 1L;
                endCall(false, false);
                return;
            } else if (requestId == null || requestId.isEmpty()) {
                if (callStarted) return;

                else if (extras.getBoolean("from_notification")) {
                    stopService(new Intent(this, NotificationService.class));
                    IncomingNotificationUtils.Companion.clearAllNotifications();
                    endDelayMillis = 1L;
                    endCall(false, false);
                    return;
                }

                // A direct call gets its own repo entry with an empty request id, already ACTIVE,
                // and the notification service runs in the foreground for it.
                CallMeLogObject callMeLogObject = new CallMeLogObject(professional, ParseUser.getCurrentUser(), null, true);
                NotificationObject notificationObject = new NotificationObject(true, professional, CallNotificationType.ONGOING, getString(R.string.calling));
                incomingCall = new IncomingCall(IncomingCallState.ACTIVE,
                        notificationObject, callMeLogObject, true,
                        "", null, MyUtility.getCurrentLanguageId());
                CallsRepo.INSTANCE.addCall(incomingCall);
                ContextCompat.startForegroundService(this, new Intent(this, NotificationService.class));
            } else {
                // On repeated intents the existing entry is kept; the repo lookup here relies on
                // the existence check above.
                if (incomingCall == null) {
                    incomingCall = CallsRepo.INSTANCE.getCall(requestId);
                    CallLogUtils.requestId = requestId;
                    Log.debug("request", "The current language is: " + incomingCall.getLanguage());
                }
                hasIncomingCall = true;
            }
            isAutoAnswer = extras.getBoolean(Constants.AUTO_ANSWER);
        }
        // This runs outside the extras block, so when there are no extras the mode flags keep
        // their previous values.
        if (isCallMeBack) {
            enableHangUp();
        } else if (isAutoAnswer) {
            // If call permissions are missing, nothing starts, but hang-up is still enabled so the
            // user can leave.
            if (TokSessionUtils.isAudioInCall(this) || TokCallUtils.currentCallId != null || callStarted) {
                showYouHaveAnActiveCall();
            } else if (PermissionUtils.hasCallPermissions(this)) {
                startOutgoingCall(AppLoggingTags.CALL_ME_CALL_STARTED);
                incomingCall.logCallMeEvent(AppLoggingTags.CALL_ME_ANSWERED, null, null, null, this);
            }
            enableHangUp();
        } else {
            startOutgoingCall(AppLoggingTags.CALL_STARTED);
        }
    }

    /**
     * Ends with showText false so the error message stays on screen for the end delay instead of
     * being replaced by the ended text.
     */
    private void showErrorStatus(String s) {
        callStateText.setText(s);
        endCall(false, false);
    }

    private void enableHangUp() {
        if (hangUpFab != null) {
            hangUpFab.setAlpha(1.0f);
            hangUpFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hangUp();
                }
            });
        }
    }

    /**
     * Cancels the 90 s no-stream timeout.
     */
    private void cancelCallTimeout() {
        if (callTimeoutHandler != null) {
            callTimeoutHandler.removeCallbacks(callTimeoutRunnable);
            callTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Confirmation popup: "no" only dismisses it, while "yes" hangs up and then dismisses it.
     */
    public void showEndCallDialog() {
        Popup popup = new Popup(this);
        popup.setPopupTitle(getString(R.string.sure_end_call));
        popup.setRightButtonText(getString(R.string.no));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View anchorView) {
                super.viewIsClicked(anchorView);
                popup.dismiss();
            }
        });
        popup.setLeftButtonText(getString(R.string.yes));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View anchorView) {
                super.viewIsClicked(anchorView);
                hangUp();
                popup.dismiss();
            }
        });
        popup.show();
    }

    @Override
    public void onBackPressed() {
        showEndCallDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!streamReceived) {
                if (profileImage != null) {
                    profileImage.setVisibility(View.VISIBLE);
                }
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!streamReceived) {
                if (profileImage != null) {
                    profileImage.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onConnected(Session session) {
        Log.debug("Connection", "session connected " + session.getConnection().getConnectionId());
        setCallConnected(true);
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        CallAnalytics.report(null);
        CallLogUtils.logCall(AppLoggingTags.SESSION_CONNECTED, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
        Log.debug("opentok", "Session Connected");
        Log.remote("OPENTOK", "User Connected " + Calendar.getInstance().getTime(), getAnalyticsToken());
        MediaUtils.stopTone();
        publishStream();
    }

    @Override
    public void onConnectionCreated(Session session, Connection connection) {

    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        Log.debug("Connection", "connection destroyed " + connection.getConnectionId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.debug("End", "Starting new activity");
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        speakerOnEnd = false;
        // Cleared so this call's logs do not carry a previous call's record id.
        TokCallUtils.callRecordId = null;
        CallMeUtils.setActive(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            professional = extras.getParcelable(Constants.PROFESSIONAL);
            callObject = extras.getParcelable(Constants.CALL_OBJECT);
            // Without a professional the screen restarts to the splash and returns, so bindViews
            // and handleIntent do not run.
            if (professional == null) {
                restartToSplash();
                return;
            }
        }

        CallLogUtils.requestId = null;
        if (ParseUser.getCurrentUser() != null) {
            CallLogUtils.userId = ParseUser.getCurrentUser().getObjectId();
        }

        setContentView(R.layout.activity_user_voice_call_tok);
        bindViews();
        handleIntent(getIntent());
        GeneralActivity.callType = 0;
        showVideoCall(0);
        // Only created here; onConnected acquires it and endCall releases it.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getLocalClassName());
        TokCallUtils.isCallScreenActive = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        endDelayMillis = 1L;
        endCall(true, true);
        MyUtility.notificationObservable.deleteObserver(this);
        MyUtility.notificationActionObservable.deleteObserver(this);
    }

    @Override
    public void onDisconnected(Session session) {
        CallLogUtils.logCall(AppLoggingTags.SESSION_DISCONNECTED, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
        TokCallUtils.currentCallId = null;
        subscriberConnected = false;
        Log.remote("OPENTOK", "User Disconnected " + Calendar.getInstance().getTime(), getAnalyticsToken());
        endCall(false, true);
        Log.debug("opentok", "Session Disconnected");
        Log.debug("Connection", "session destroyed " + session.getConnection().getConnectionId());
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.debug("opentok", "Session error: " + opentokError.getMessage());
        Log.remote("OPENTOK", "User Connecting error: " + Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), getAnalyticsToken());
        CallLogUtils.logCallWithDetails(AppLoggingTags.SESSION_ERROR, String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
        TokCallUtils.logCallError(professional.getObjectId(), TokCallUtils.callRecordId, this.session.getSessionId(), null, sessionToken, VideoCallObject.SESSION_ERROR, opentokError.getErrorCode() + " :: " + opentokError.getMessage());
        if (subscriberConnected) {
            TokCallUtils.endCall(professional.getObjectId(), null);
        } else {
            TokCallUtils.cancelCall(professional.getObjectId(), null);
        }
        subscriberConnected = false;
        TokCallUtils.currentCallId = null;
        endCall(false, true);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.debug("End", "Starting new intent");
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                PhoneCallDetectionUtils.register(this);
                incomingCall.logCallMeEvent(AppLoggingTags.CALL_ME_ANSWERED, null, null, null, this);
                startOutgoingCall(AppLoggingTags.CALL_ME_CALL_STARTED);
                disableHangUp();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PermissionUtils.hasCallPermissions(this))
            PhoneCallDetectionUtils.register(this);
        MyUtility.phoneCallObservable.addObserver(this);
        MyUtility.notificationActionObservable.addObserver(this);
        MyUtility.notificationObservable.addObserver(this);
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        CallLogUtils.logCall(AppLoggingTags.PUBLISHER_STREAM_CREATED, TokCallUtils.callRecordId, this.sessionId, sessionToken, professional, true);
        Log.debug("opentok", "Stream created ");
        Log.remote("OPENTOK", "User Publishing Stream Created " + Calendar.getInstance().getTime(), getAnalyticsToken());
        if (subscriber != null) {
            Log.remote("OPENTOK", "After User Publishing Stream added subscriber " + Calendar.getInstance().getTime(), getAnalyticsToken());
        } else {
            Log.remote("OPENTOK", "After User Publishing Stream is null " + Calendar.getInstance().getTime(), getAnalyticsToken());
        }
        muteFab.setVisibility(View.VISIBLE);
        speakerFab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        CallLogUtils.logCall(AppLoggingTags.PUBLISHER_STREAM_DESTROYED, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
        Log.debug("opentok", "Stream destroyed ");
        Log.remote("OPENTOK", "User Publishing Stream Destroyed " + Calendar.getInstance().getTime(), getAnalyticsToken());
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        CallLogUtils.logCall(AppLoggingTags.STREAM_DROPPED, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
        Log.debug("opentok", "Stream Dropped");
        Log.remote("OPENTOK", "User Stream Dropped " + Calendar.getInstance().getTime(), getAnalyticsToken());
        endCall(false, true);
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        CallLogUtils.logCall(AppLoggingTags.STREAM_RECEIVED, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
        Log.debug("opentok", "Stream Received");
        Log.remote("OPENTOK", "User Stream Received " + Calendar.getInstance().getTime(), getAnalyticsToken());
        streamReceived = true;
        incomingCall.setNotificationObject(new NotificationObject(true, professional, CallNotificationType.ONGOING, getString(R.string.call_in_progress)));
        incomingCall.getNotificationUtils().showUserNotification(UserVoiceTokCallActivity.this, incomingCall);
        cancelRingingTimeout();

        callStateText.setText("");
        cancelCallTimeout();
        subscribeToStream(stream);
        setupCallControls();
    }

    @Override
    public void update(Observable observable, Object o) {
        super.update(observable, o);
        if (observable instanceof PushObservable) {
            if (callEnded || isFinishing()) {
                return;
            }
            if (o instanceof JSONObject) {
                JSONObject pushObject = (JSONObject) o;
                try {
                    // CallMeUtils is set active only in startOutgoingCall, so a consumed, rejected
                    // or timed-out push for this request ends the screen only before the call
                    // starts.
                    if (!CallMeUtils.isActive()
                            && (pushObject.has("requestConsumed") || pushObject.has("requestRejected")
                            || pushObject.has("requestTimedOut_user"))
                            && pushObject.has("requestId")
                            && pushObject.getString("requestId").equals(requestId)) {
                        endCall(false, true);
                        return;
                    }
                    // A payload without a call id makes getString throw; the catch below logs it
                    // and the session check that follows still runs.
                    String t = pushObject.getString(VideoCallObject.CALL_ID);
                    String st = TokCallUtils.currentCallId;
                    if (t != null && t.equals(st) && (pushObject.has(VideoCallObject.CALL_ENDED) || pushObject.has(VideoCallObject.CALL_CANCELLED))) {
                        if (pushObject.has(VideoCallObject.CALL_CANCELLED)) {
                            CallLogUtils.logCall(AppLoggingTags.PRO_CANCELLED_CALL, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
                        } else if (pushObject.has(VideoCallObject.CALL_ENDED)) {
                            CallLogUtils.logCall(AppLoggingTags.PRO_ENDED_CALL, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
                        }
                        // A result is prepared only if the session never connected.
                        if (!isCallConnected()) {
                            setCallResult();
                        }
                        endCall(false, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Session details are used only while a current call id is set; connectSession
                // ignores duplicates, and the pending status poll is cancelled.
                if (pushObject.has(VideoCallObject.SESSION_ID) && TokCallUtils.currentCallId != null) {
                    try {
                        Log.remote("Opentok", "the video join user is success " + Calendar.getInstance().getTime(), getAnalyticsToken());
                        connectSession(pushObject.getString(VideoCallObject.SESSION_ID), pushObject.getString(VideoCallObject.TOKEN));
                        CallLogUtils.logCall(AppLoggingTags.SESSION_INFO_RECEIVED, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
                        cancelCallMeBackTimeout();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (observable instanceof NotificationActionObservable) {
            // A string payload ends the call only when it matches this request id; any other
            // payload ends it unconditionally, with closeWindow true.
            if (o instanceof String) {
                if (incomingCall != null && o.equals(incomingCall.getRequestId())) {
                    endCall(true, false);
                }
            } else {
                endCall(true, false);
            }
        } else if (observable instanceof PhoneCallObservable) {
            // When the phone goes off-hook, the server is told to end or cancel the call before it
            // ends locally.
            if (o != null && o.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                CallLogUtils.logCall(AppLoggingTags.PHONE_CALL_OFFHOOK, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
                if (subscriberConnected) {
                    TokCallUtils.endCall(professional.getObjectId(), null);
                } else {
                    TokCallUtils.cancelCall(professional.getObjectId(), null);
                }
                endCall(false, true);
            }
        }
    }

    /**
     * Single teardown for every path. closeWindow true tells the server to end the call (if the
     * subscriber connected) or cancel it, but only when the call started; callers that already
     * told the server pass false. showText shows the ended text unless the screen is finishing. It
     * ends by posting finishCall after endDelayMillis.
     */
    public void endCall(boolean closeWindow, boolean showText) {
        // The guard makes repeated triggers, such as a push followed by onDestroy, harmless.
        if (callEnded) {
            return;
        }
        // Views are left untouched once the screen is finishing.
        if (!isFinishing()) {
            clearPendingWork();
            if (showText)
                callStateText.setText(R.string.call_ended);
        }
        callEnded = true;
        hideVideoLayout();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        CallMeUtils.setActive(false);
        // The shared call entry is passed to CallMeUtils.terminateCall so it is closed along with
        // the screen.
        if (incomingCall != null)
            CallMeUtils.INSTANCE.terminateCall(UserVoiceTokCallActivity.this, incomingCall);

        cancelTokHandler();
        cancelCallMeBackTimeout();

        PhoneCallDetectionUtils.unregister(this);
        MyUtility.phoneCallObservable.deleteObserver(this);
        TokCallUtils.isCallScreenActive = false;

        cancelRingingTimeout();
        cancelCallTimeout();

        // The ended tone plays before the session is released.
        MediaUtils.playCallEndedTone(this, speakerOnEnd);

        if (callStarted && closeWindow) {
            if (subscriberConnected) {
                CallLogUtils.logCall(AppLoggingTags.USER_ENDED_CALL, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
                TokCallUtils.endCall(professional.getObjectId(), null);
            } else {
                TokCallUtils.cancelCall(professional.getObjectId(), null);
                CallLogUtils.logCall(AppLoggingTags.USER_CANCELLED_CALL, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
            }
        }
        releaseSession();
        TokCallUtils.currentCallId = null;
        MyUtility.applyLocale(MyUtility.getLanguageLocaleValue(MyUtility.getCurrentLanguageId()), this);
        // For example, a hang-up closes after 1500 ms, while onDestroy and the intent checks close
        // after 1 ms.
        endHandler.postDelayed(endCallRunnable, endDelayMillis);
    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        CallLogUtils.logCall(AppLoggingTags.SUBSCRIBER_DISCONNECTED, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
        subscriberConnected = false;
        Log.remote("OPENTOK", "User Subscription disconnected " + Calendar.getInstance().getTime(), getAnalyticsToken());
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        CallLogUtils.logCall(AppLoggingTags.SUBSCRIBER_CONNECTED, TokCallUtils.callRecordId, sessionId, sessionToken, professional, true);
        subscriberConnected = true;
        Log.remote("OPENTOK", "User Subscription connected " + Calendar.getInstance().getTime(), getAnalyticsToken());
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        String sessionId;
        sessionId = session != null ? session.getSessionId() : "NULL";
        if (opentokError != null) {
            CallLogUtils.logCallWithDetails(AppLoggingTags.PUBLISHER_ERROR, String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), TokCallUtils.callRecordId, this.sessionId, sessionToken, professional, true);
            TokCallUtils.logCallError(professional.getObjectId(), TokCallUtils.callRecordId, sessionId, null, sessionToken, VideoCallObject.PUBLISHER_ERROR, opentokError.getErrorCode() + " :: " + opentokError.getMessage());
            Log.remote("OPENTOK", "User Publish Stream error: " + Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), getAnalyticsToken());
        } else {
            CallLogUtils.logCallWithDetails(AppLoggingTags.PUBLISHER_ERROR, "-1", " UNKNOWN_ERROR", TokCallUtils.callRecordId, this.sessionId, sessionToken, professional, true);
            TokCallUtils.logCallError(professional.getObjectId(), TokCallUtils.callRecordId, sessionId, null, sessionToken, VideoCallObject.PUBLISHER_ERROR, "No Error Message");
            Log.remote("OPENTOK", "User Publish Stream error: " + Calendar.getInstance().getTime(), getAnalyticsToken());
        }

        // Like session errors, this notifies the server itself and then calls endCall with
        // closeWindow false to avoid a second request.
        if (subscriberConnected) {
            TokCallUtils.endCall(professional.getObjectId(), null);
        } else {
            TokCallUtils.cancelCall(professional.getObjectId(), null);
        }

        endCall(false, true);
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        String sessionId;
        sessionId = session != null ? session.getSessionId() : "NULL";
        if (opentokError != null) {
            CallLogUtils.logCallWithDetails(AppLoggingTags.SUBSCRIBER_ERROR, String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), TokCallUtils.callRecordId, this.sessionId, sessionToken, professional, true);
            TokCallUtils.logCallError(professional.getObjectId(), TokCallUtils.callRecordId, sessionId, null, sessionToken, VideoCallObject.SUBSCRIBER_ERROR, opentokError.getErrorCode() + " :: " + opentokError.getMessage());
            Log.remote("OPENTOK", "User Subcriber Stream error: " + Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), getAnalyticsToken());
        } else {
            CallLogUtils.logCallWithDetails(AppLoggingTags.SUBSCRIBER_ERROR, "-1", " UNKNOWN_ERROR", TokCallUtils.callRecordId, this.sessionId, sessionToken, professional, true);
            TokCallUtils.logCallError(professional.getObjectId(), TokCallUtils.callRecordId, sessionId, null, sessionToken, VideoCallObject.SUBSCRIBER_ERROR, "No Error Message");
            Log.remote("OPENTOK", "User Subcriber Stream error: " + Calendar.getInstance().getTime(), getAnalyticsToken());
        }

        if (subscriberConnected) {
            TokCallUtils.endCall(professional.getObjectId(), null);
        } else {
            TokCallUtils.cancelCall(professional.getObjectId(), null);
        }
        subscriberConnected = false;
        endCall(false, true);
    }
}
