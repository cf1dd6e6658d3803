/*
 * Runs one OpenTok audio call from the caller's side, with all state held in static fields shared
 * by every method. The expected order is init, optionally startTimeout, then startVideoCall, whose
 * join callback calls connectSession; the session's onConnected publishes an audio-only stream and
 * its onStreamReceived subscribes to the remote stream. Session, publisher and subscriber errors,
 * remote pushes, phone-state changes and the timeout all end in endCall. The ending flag makes
 * endCall do its work once per call: it reports the outcome through TokCallUtils, tears down the
 * session and notifies the TokCallEndedListener at once and again 1.5 seconds later.
 */
package com.lanlelor.android.utils.calls;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lanlelor.android.basirly.GeneralActivity;
import com.lanlelor.android.debug.DebugUtils;
import com.lanlelor.android.model.ProfCallMeBackViewModel;
import com.lanlelor.android.raw.VideoCallObject;
import com.lanlelor.android.raw.database.AppLoggingTags;
import com.lanlelor.android.raw.listeners.VideoCallCallback;
import com.lanlelor.android.utils.CallLogUtils;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MediaUtils;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PermissionUtils;
import com.lanlelor.android.utils.PhoneCallObservable;
import com.lanlelor.android.utils.TokCallUtils;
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance only serves as the Observer registered in init. Because all call state is static,
 * only one call can be tracked at a time.
 */
public class TokSessionUtils implements Observer {


    /**
     * These public handles are replaced by connectSession, publishStream and subscribeToStream.
     * disconnectSessions stops them but does not clear the references.
     */
    public static Session session;
    public static Publisher publisher;
    public static Subscriber subscriber;
    /**
     * Receives onCallEnded synchronously from endCall, onCallEndedDelayed 1500 ms later from
     * onCallEnded, and onCallMissed when call setup never finished.
     */
    private static TokCallEndedListener callEndedListener;
    /**
     * These optional listeners get only some events. sessionListener gets only onStreamReceived,
     * subscriberListener gets onConnected, onDisconnected and onError, and publisherListener gets
     * onStreamCreated, onStreamDestroyed and onError.
     */
    private static Session.SessionListener sessionListener;
    private static PublisherKit.PublisherListener publisherListener;
    private static SubscriberKit.SubscriberListener subscriberListener;
    /**
     * A new instance is created and registered by init, and endCall unregisters whichever instance
     * is currently stored here.
     */
    private static TokSessionUtils observer;
    /**
     * Set true by a successful join and by session onConnected. Cleared by session disconnect,
     * session error and reset. endCall reads it to pick its reporting branch, and the timeout
     * reads it to decide whether to end the call.
     */
    private static boolean connected;
    /**
     * True only while the remote subscriber is connected. Error handlers and endCall use it to
     * choose completeCall (media flowed) over declineCall.
     */
    private static boolean subscriberConnected;
    /**
     * One flag is shared by the session, publisher and subscriber error handlers, so only the
     * first error of a call is logged and reported. Only init clears it.
     */
    private static boolean errorReported;
    private static boolean streamReceived;
    /**
     * Set when endCall starts and cleared only by init. It blocks re-entry into endCall and makes
     * late join callbacks do nothing.
     */
    private static boolean ending;
    /**
     * Static, so a value passed to setTimeoutMillis persists across calls. The default of 80000 ms
     * gives an 80 second wait.
     */
    private static long timeoutMillis = 80000; // Default timeout duration
    /**
     * Null means no timeout is pending. cancelTimeout nulls it and startTimeout creates a new one.
     */
    private static Handler timeoutHandler;
    private static Runnable timeoutRunnable;
    /**
     * Created fresh in init. Most methods read dto and dto.parseObject directly, so init must run
     * and parseObject must be filled before the call starts.
     */
    public static TokDTO dto;
    public static boolean connecting;


    public TokSessionUtils() {
    }

    /**
     * Clears only connected and streamReceived. subscriberConnected, errorReported and ending are
     * handled by the error paths and init. endCall calls this last, so its branch choice above
     * still sees the call's real state.
     */
    public static void reset(){
        connected = false;
        streamReceived = false;
    }

    // Set the listener
    public static void setCallEndedListener(TokCallEndedListener callEndedListener) {
        // init does not clear this listener, so it stays in effect for later calls until it is
        // replaced.
        TokSessionUtils.callEndedListener = callEndedListener;
    }

    public static void setPublisherListener2(PublisherKit.PublisherListener publisherListener) {
        // Like the other two setters, this stores a secondary listener that the internal SDK
        // listeners forward to after their own logging.
        TokSessionUtils.publisherListener = publisherListener;
    }

    public static void setSessionListener2(Session.SessionListener sessionListener2) {
        TokSessionUtils.sessionListener = sessionListener2;
    }

    public static void setSubscriberListener2(SubscriberKit.SubscriberListener subscriberListener2) {
        TokSessionUtils.subscriberListener = subscriberListener2;
    }

    // Method to set timeout duration before starting the countdown
    public static void setTimeoutMillis(long timeoutMillis) {
        // Read only when startTimeout posts its runnable, so a change affects the next countdown,
        // not one already running.
        TokSessionUtils.timeoutMillis = timeoutMillis;
    }

    /**
     * Builds a Subscriber for the remote stream and wraps its events with logging and outcome
     * reporting before forwarding them to subscriberListener. Requires session and dto to be set.
     * It is called from session onStreamReceived.
     */
    public static void subscribeToStream(Stream stream, Context context) {
        CallLogUtils.logCall(AppLoggingTags.SUBSCRIBING, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
        subscriber = new Subscriber.Builder(context, stream).build();
        subscriber.setSubscriberListener(new SubscriberKit.SubscriberListener() {
            @Override
            public void onConnected(SubscriberKit subscriberKit) {
                // Marks that remote media actually connected, which later turns a decline report
                // into a complete report.
                subscriberConnected = true;
                CallLogUtils.logCall(AppLoggingTags.SUBSCRIBER_CONNECTED, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                Log.info("OPENTOK", "Prof Subscription connected "+ Calendar.getInstance().getTime(), "");
                if (subscriberListener != null){
                    subscriberListener.onConnected(subscriberKit);
                }
            }

            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {
                subscriberConnected = false;
                CallLogUtils.logCall(AppLoggingTags.SUBSCRIBER_DISCONNECTED, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                Log.info("OPENTOK", "Prof Subscription disconnected "+ Calendar.getInstance().getTime(), "");
                if (subscriberListener != null){
                    subscriberListener.onDisconnected(subscriberKit);
                }
            }

            @Override
            public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
                // Once any session, publisher or subscriber error has been handled, later errors
                // return here without logging or ending the call.
                if (errorReported) return;
                errorReported = true;
                // If there is no session, the literal "NULL" is sent in the error report.
                String sessionId = session != null ? session.getSessionId() : "NULL";
                if (opentokError != null){
                    CallLogUtils.logCallWithDetails(AppLoggingTags.SUBSCRIBER_ERROR, String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                    TokCallUtils.reportCallError(dto.parseObject.getObjectId(),TokCallUtils.currentCallId,sessionId,dto.token,
                            null,VideoCallObject.ERROR_SUBSCRIBER, opentokError.getErrorCode()+" :: "+opentokError.getMessage());
                    Log.info("opentok subscribing error", "Prof Subcriber Stream error: "+ Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), "");
                }else {
                    CallLogUtils.logCallWithDetails(AppLoggingTags.SUBSCRIBER_ERROR, "-1", " UNKNOWN_ERROR", dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                    TokCallUtils.reportCallError(dto.parseObject.getObjectId(),TokCallUtils.currentCallId,sessionId,dto.token,
                            null,VideoCallObject.ERROR_SUBSCRIBER, "No Error Message");
                    Log.info("opentok subscribing error", "Prof Subcriber Stream error: "+ Calendar.getInstance().getTime(), "");
                }
                if (subscriberListener != null){
                    subscriberListener.onError(subscriberKit, opentokError);
                }
                // A call whose subscriber had connected is reported as completed, otherwise as
                // declined.
                if (subscriberConnected){
                    TokCallUtils.completeCall(dto.parseObject.getObjectId(),dto.caller,null);
                }else {
                    // there was no ringing sound, so just send missed call
                    TokCallUtils.declineCall(dto.parseObject.getObjectId(),dto.caller,null);
                }
                // Cleared before endCall so later checks no longer treat the call as answered.
                subscriberConnected = false;
                // With no arguments, external and stopped are false. If connected, endCall reports
                // nothing more, so the report above is the only one; if not connected, it calls
                // onCallMissed.
                endCall();
            }
        });
        session.subscribe(subscriber);
    }

    /**
     * Removing the runnable and then all messages empties the handler's queue. Nulling the handler
     * makes repeated cancels do nothing.
     */
    public static void cancelTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    /**
     * extraParams[0] is read as external (the user ended the call) and extraParams[1] as stopped
     * (a phone call interrupted it). Both are cast to boolean, so a non-Boolean argument throws
     * ClassCastException. For example, update calls endCall(false, true), which takes the stopped
     * path.
     */
    public static void endCall(Object... extraParams) {
        // Cleared before the ending guard, so even a repeated call to endCall resets joining.
        TokCallUtils.joining = false;
        // The first call sets ending and does the teardown. Every later call, including the one
        // caused by session.disconnect below, returns here until init runs again.
        if (ending) return;
        ending = true;
        ProfCallMeBackViewModel.Companion.clearCurrentRequestId();
        boolean external = false;
        boolean stopped = false;
        if (extraParams != null && extraParams.length > 0) {
            external = (boolean) extraParams[0];
            if (extraParams.length > 1){
                stopped = (boolean) extraParams[1];
            }
        }
        GeneralActivity.videoCallActive = false;
        if (GeneralActivity.videoLayout != null){
            GeneralActivity.videoLayout.setVisibility(View.GONE);
        }
        // Posted to the main looper so the notification is cancelled on the UI thread, whichever
        // thread endCall runs on.
        new Handler(Looper.getMainLooper()).post(() -> dismissNotification());
        CallRingUtils.stopRinging();
        // The branches are as follows. Connected and external: log user-ended, then decline or
        // complete depending on subscriberConnected. Connected and stopped: the same with
        // CALL_STOPPED. Connected with neither flag: nothing is reported, since the error and drop
        // handlers that call this way report or log first. The not-connected branches are below.
        if (connected){
            // it means the user dialed and is connected to the prof
            // if external, that means we ended the call, otherwise, its the prof
            if (external){
                // it means we ended the call
                CallLogUtils.logCall(AppLoggingTags.CALL_ENDED_BY_USER, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                if (!subscriberConnected){
                    TokCallUtils.declineCall(dto.parseObject.getObjectId(),dto.caller,null);
                }else {
                    TokCallUtils.completeCall(dto.parseObject.getObjectId(),dto.caller,null);
                }
            }else {
                if (stopped){
                    // it means it is a stopped call
                    CallLogUtils.logCall(AppLoggingTags.CALL_STOPPED, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                    if (!subscriberConnected){
                        TokCallUtils.declineCall(dto.parseObject.getObjectId(),dto.caller,null);
                    }else {
                        TokCallUtils.completeCall(dto.parseObject.getObjectId(),dto.caller,null);
                    }
                }
            }
        }else {
            // it means user dialed but the prof never joined the call
            // if external, that means we ended the call, otherwise, its the prof
            if (external){
                // The suffixes stack. For example, with the audio mode in communication and
                // permissions missing, the message becomes CALL_ENDED_BEFORE_JOIN + " (Active
                // Call) (Permission Denied)".
                String statusMsg = AppLoggingTags.CALL_ENDED_BEFORE_JOIN;
                if (isAudioInCall(MyUtility.getContext())){
                    statusMsg += " (Active Call)";
                }
                if (!PermissionUtils.hasPermissions(MyUtility.getContext())){
                    statusMsg += " (Permission Denied)";
                }
                // Logged without a session id or token, because no session was joined.
                CallLogUtils.logCall(statusMsg, dto.caller, null, null, dto.parseObject, dto.audioOnly);
                TokCallUtils.declineCall(dto.parseObject.getObjectId(),dto.caller,null);
            }else {
                if (stopped){
                    // it means it is a stopped call
                    CallLogUtils.logCall(AppLoggingTags.CALL_STOPPED, dto.caller, null, null, dto.parseObject, dto.audioOnly);
                    TokCallUtils.declineCall(dto.parseObject.getObjectId(),dto.caller,null);
                }else {
                    // it means the Call setup never finished
                    callEndedListener.onCallMissed();
                }
            }
        }
        // These clear TokCallUtils' per-call state, so pushes matched by call id no longer match
        // this call.
        TokCallUtils.paused = false;
        TokCallUtils.currentCallId = null;
        // Unregistering stops later pushes or phone-state changes from reaching update for a call
        // that has ended.
        MyUtility.phoneCallObservable.deleteObserver(observer);
        MyUtility.notificationObservable.deleteObserver(observer);
        // Cancelled before teardown so the timeout cannot fire and report no-answer after the call
        // has ended.
        cancelTimeout();
        // If the SDK then delivers onDisconnected, that handler's endCall returns at the ending
        // guard.
        disconnectSessions();
        CallRingUtils.stopAll();
        // Audio and media release is delayed 1500 ms until after the session teardown, and it ends
        // with onCallEndedDelayed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> onCallEnded(), 1500);
        if (callEndedListener != null){
            callEndedListener.onCallEnded();
        }
        reset();
    }

    /**
     * Unpublishes before disconnecting, stops audio capture, and detaches both SDK listeners so
     * late SDK events no longer reach this class's handlers.
     */
    private static void disconnectSessions() {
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

    public static TokSessionUtils createInstance(){
        return new TokSessionUtils();
    }

    /**
     * Must run before each call. It resets the per-call error and ending flags, registers a fresh
     * observer with both observables and starts a new dto, with isStopped stored as dto.audioOnly.
     */
    public static void init(boolean isStopped){
        errorReported = false;
        connecting = false;
        observer = createInstance();
        MyUtility.phoneCallObservable.addObserver(observer);
        MyUtility.notificationObservable.addObserver(observer);
        dto = new TokDTO();
        dto.audioOnly = isStopped;
        // Cleared last, which reopens endCall for the new call.
        ending = false;
    }

    /**
     * Stores the session id and token in dto, builds a Session (through a proxy if one is
     * configured), attaches listeners that drive publishing, subscribing and ending, then connects
     * asynchronously.
     */
    public static void connectSession(String sessionId, String token, Context context){
        // The custom audio driver is installed once, only if no device is set yet, and before the
        // Session is built so the session uses it.
        if (AudioDeviceManager.getAudioDevice() == null){
            CustomAudioDriverTok customAudioDriver = new CustomAudioDriverTok(context);
            AudioDeviceManager.setAudioDevice(customAudioDriver);
        }
        dto.sessionId = sessionId;
        dto.token = token;
        CallLogUtils.logCall(AppLoggingTags.SESSION_CONNECTING, dto.caller, dto.sessionId, token, dto.parseObject, dto.audioOnly);
        Session.Builder builder = new Session.Builder(context, "YOUR_OPENTOK_API_KEY", sessionId);
        TokProxyUtils.Companion proxyCompanion = TokProxyUtils.Companion;
        // An empty proxy address means the session connects directly.
        if (!proxyCompanion.getInstance().getProxyIp().isEmpty()){
            builder.setProxyUrl(proxyCompanion.getInstance().getProxyIp());
            DebugUtils.Companion.log(proxyCompanion.getInstance().getProxyIp());
        }else {
            DebugUtils.Companion.log("No Proxy Used");
        }
        session = builder.build();
        session.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                Log.debug("Connection", "session connected " + session.getConnection().getConnectionId());
                // Publishing starts only after the session has connected, because publish needs a
                // connected session.
                connected = true;
                CallLogUtils.logCall(AppLoggingTags.SESSION_CONNECTED, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                Log.info("OPENTOK", "Prof Connected "+ Calendar.getInstance().getTime(), "");
                publishStream(context);
            }

            @Override
            public void onDisconnected(Session session) {
                // Clears both flags before endCall. With connected false and no arguments, endCall
                // takes its missed-call path and calls onCallMissed, unless the call is already
                // ending.
                Log.debug("Connection", "session destroyed "+session.getConnection().getConnectionId());
                subscriberConnected = false;
                connected = false;
                CallLogUtils.logCall(AppLoggingTags.SESSION_DISCONNECTED, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                TokCallUtils.currentCallId = null;
                Log.info("OPENTOK", "Prof Disconnected "+ Calendar.getInstance().getTime(), "");
                endCall();

            }

            @Override
            public void onError(Session session, OpentokError opentokError) {
                // Cleared before the errorReported guard, so even a repeated error marks the
                // session as disconnected.
                connected = false;
                if (errorReported) return;
                errorReported = true;
                if (opentokError != null){
                    Log.info("OPENTOK", "Prof Connecting error: "+ Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), "");
                    CallLogUtils.logCallWithDetails(AppLoggingTags.SESSION_ERROR, String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                    // Reads the static session rather than the callback parameter when building
                    // the report.
                    TokCallUtils.reportCallError(dto.parseObject.getObjectId(),TokCallUtils.currentCallId,TokSessionUtils.session.getSessionId(),dto.token,
                            null, VideoCallObject.ERROR_SESSION, opentokError.getErrorCode()+" :: "+opentokError.getMessage());
                }else {
                    CallLogUtils.logCallWithDetails(AppLoggingTags.SESSION_ERROR, "-1", " UNKNOWN_ERROR", dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                    TokCallUtils.reportCallError(dto.parseObject.getObjectId(),TokCallUtils.currentCallId,TokSessionUtils.session.getSessionId(),dto.token,
                            null, VideoCallObject.ERROR_SESSION, "No Error Message");
                    Log.info("OPENTOK", "Prof Connecting error: "+ Calendar.getInstance().getTime(), "");
                }
                if (subscriberConnected){
                    TokCallUtils.completeCall(dto.parseObject.getObjectId(),dto.caller,null);
                }else {
                    // there was no ringing sound, so just send missed call
                    TokCallUtils.declineCall(dto.parseObject.getObjectId(),dto.caller,null);
                }
                subscriberConnected = false;
                TokCallUtils.currentCallId = null;
                // connected is already false here, so endCall calls onCallMissed after this
                // decline or complete report.
                endCall();
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                // Ends with no arguments. If connected, no further outcome is reported beyond this
                // log entry.
                CallLogUtils.logCall(AppLoggingTags.STREAM_DROPPED, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                Log.info("OPENTOK", "Prof Stream Dropped "+ Calendar.getInstance().getTime(), "");
                endCall();
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                // The remote side's stream means it has joined, so ringing stops before
                // subscribing and before the event is forwarded.
                streamReceived = true;
                CallRingUtils.stopRinging();
                CallLogUtils.logCall(AppLoggingTags.STREAM_RECEIVED, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                Log.info("OPENTOK", "Prof Stream Received "+ Calendar.getInstance().getTime(), "");
                subscribeToStream(stream, context);
                if (sessionListener != null){
                    sessionListener.onStreamReceived(session, stream);
                }
            }
        });
        // Connection events are only logged; they do not change call state.
        session.setConnectionListener(new Session.ConnectionListener() {
            @Override
            public void onConnectionCreated(Session session, Connection connection) {

            }

            @Override
            public void onConnectionDestroyed(Session session, Connection connection) {
                Log.debug("Connection", "connection destroyed "+connection.getConnectionId());
            }
        });
        // Connecting is asynchronous; the outcome arrives through the session listener above.
        session.connect(token);
    }

    /**
     * Creates a new main-looper handler and posts a one-shot check timeoutMillis after this call.
     * With the default, the check runs 80 seconds later.
     */
    public static void startTimeout() {
        timeoutHandler = new Handler(Looper.getMainLooper());

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // If connected is true by then, set by a successful join or by session
                // onConnected, the check does nothing.
                if (!isConnected()) {
                    // Call was never connected within timeoutMillis milliseconds, end the call
                    CallLogUtils.logCall(AppLoggingTags.CALL_TIMEOUT, dto.caller, null, null, dto.parseObject, dto.audioOnly);
                    // Reports no answer, then endCall with no arguments. Because connected is
                    // false, endCall also calls onCallMissed.
                    TokCallUtils.reportNoAnswer(dto.parseObject.getObjectId(),dto.caller,null);
                    endCall();
                }
            }
        };

        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    /**
     * True when the audio mode is MODE_IN_COMMUNICATION or MODE_IN_CALL, which endCall uses to tag
     * a call ended before join.
     */
    public static boolean isAudioInCall(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) || (audioManager.getMode() == AudioManager.MODE_IN_CALL);
    }

    /**
     * Handles two kinds of updates. JSON pushes from the notification observable are matched to
     * the current call by id. Phone-state strings from PhoneCallObservable end the call as
     * stopped.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) data;
            Log.debug("opentok","the push received is: "+jsonObject.toString());
            try {
                // getString throws JSONException when the call id key is missing, which is caught
                // below. Pushes for other call ids are ignored.
                if (jsonObject.getString(VideoCallObject.KEY_CALL_ID).equals(TokCallUtils.currentCallId)){
                    // Rejected or busy pushes are ignored while joining is true. startVideoCall
                    // sets joining, and endCall clears it.
                    if (!TokCallUtils.joining && (jsonObject.has(VideoCallObject.KEY_REJECTED)
                            || jsonObject.has(VideoCallObject.KEY_BUSY))) {
                        endCall();
                    }
                    // Ended or cancelled pushes always end the call. If one push also matched the
                    // branch above, this second endCall returns at the ending guard.
                    if (jsonObject.has(VideoCallObject.KEY_ENDED)
                            || jsonObject.has(VideoCallObject.KEY_CANCELLED)) {
                        if (jsonObject.has(VideoCallObject.KEY_CANCELLED)) {
                            CallLogUtils.logCall(AppLoggingTags.PUSH_CALL_CANCELLED, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                        } else if (jsonObject.has(VideoCallObject.KEY_ENDED)) {
                            CallLogUtils.logCall(AppLoggingTags.PUSH_CALL_ENDED, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                        }
                        endCall();
                    }
                }
            }catch (JSONException jException) {
                jException.printStackTrace();
            }
        }else if (observable instanceof PhoneCallObservable){
            // Off-hook means the device's phone line became active, so the call ends on the
            // stopped path.
            if (data != null && data.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // stopped call
                endCall(false, true);
            }
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isStreamReceived() {
        return streamReceived;
    }

    /**
     * Restarts ringing, marks joining, cancels any pending timeout and asks TokCallUtils to join.
     * On success the returned session id and token are passed to connectSession; on failure the
     * call is declined and ended.
     */
    public static void startVideoCall(Context context) {
        CallRingUtils.stopRinging();
        CallRingUtils.startRinging(context);
        CallLogUtils.logCall(AppLoggingTags.CALL_STARTING, dto.caller, null, null, dto.parseObject, dto.audioOnly);
        TokCallUtils.joining = true;
        cancelTimeout();
        TokCallUtils.joinCall(dto.parseObject.getObjectId(),dto.caller, new VideoCallCallback() {
            @Override
            public void onSuccess(Object param) {
                // Callbacks that arrive after endCall has started are ignored.
                if (!ending){
                    // param is treated as a HashMap. A missing key becomes the string "null"
                    // through String.valueOf.
                    HashMap<String,Object> map = (HashMap<String, Object>) param;
                    // Set before the session connects, so from this point endCall and the timeout
                    // treat the call as connected.
                    connected = true;
                    connectSession(String.valueOf(map.get(VideoCallObject.KEY_SESSION_ID)),
                            String.valueOf(map.get(VideoCallObject.KEY_TOKEN)), context);
                    CallLogUtils.logCall(AppLoggingTags.JOIN_SUCCESS, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                    Log.debug("","the video join is success "+map.get(VideoCallObject.KEY_SESSION_ID));
                    Log.info("Opentok","the video join prof is success "+ Calendar.getInstance().getTime(), "");
                }
            }

            @Override
            public void onFailure(Object param) {
                if (!ending){
                    Log.debug("","the video join is success");
                    // The code and details stay empty unless the failure is a ParseException.
                    String errorCode = "";
                    String errorDetails = "";
                    if (param != null) {
                        if (param instanceof ParseException) {
                            ParseException parseException = (ParseException) param;
                            errorCode = String.valueOf(parseException.getCode());
                            errorDetails = parseException.getMessage();
                        }
                    }
                    CallLogUtils.logCallWithDetails(AppLoggingTags.JOIN_FAILED, errorCode, errorDetails, dto.caller, null, null, dto.parseObject, dto.audioOnly);
                    // When connected is false, as after reset, endCall then takes its missed-call
                    // path and calls onCallMissed.
                    TokCallUtils.declineCall(dto.parseObject.getObjectId(),dto.caller,null);
                    endCall();
                }
            }
        });
    }

    private static void dismissNotification() {
        CallNotificationUtils.cancelCallNotification();
    }

    /**
     * Runs 1500 ms after endCall on the main looper. It releases the audio manager and media, then
     * tells the listener.
     */
    private static void onCallEnded() {
        CallAudioManager.Companion.getInstance().release();
        MediaUtils.release();
        if (callEndedListener != null){
            callEndedListener.onCallEndedDelayed();
        }
    }

    /**
     * Builds an audio-only publisher (videoTrack false) once the session has connected. Its events
     * are logged and forwarded to publisherListener, and an error reports the outcome and ends the
     * call.
     */
    public static void publishStream(Context context) {
        CallLogUtils.logCall(AppLoggingTags.PUBLISHING, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
        publisher = new Publisher.Builder(context).videoTrack(false).build();
        publisher.setPublisherListener(new PublisherKit.PublisherListener() {
            @Override
            public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                CallLogUtils.logCall(AppLoggingTags.PUBLISHER_STREAM_CREATED, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                Log.info("OPENTOK", "Prof Publishing Stream Created "+ Calendar.getInstance().getTime(), "");

                if (publisherListener != null){
                    publisherListener.onStreamCreated(publisherKit, stream);
                }
            }

            @Override
            public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                CallLogUtils.logCall(AppLoggingTags.PUBLISHER_STREAM_DESTROYED, dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                Log.info("OPENTOK", "Prof Publishing Stream Destroyed "+ Calendar.getInstance().getTime(), "");
                if (publisherListener != null){
                    publisherListener.onStreamDestroyed(publisherKit, stream);
                }
            }

            @Override
            public void onError(PublisherKit publisherKit, OpentokError opentokError) {
                // Shares errorReported with the session and subscriber handlers, so a publisher
                // error after another error is ignored.
                if (errorReported) return;
                errorReported = true;

                String sessionId = session != null ? session.getSessionId() : "NULL";
                if (opentokError != null){
                    CallLogUtils.logCallWithDetails(AppLoggingTags.PUBLISHER_ERROR, String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                    TokCallUtils.reportCallError(dto.parseObject.getObjectId(),TokCallUtils.currentCallId,sessionId,dto.token,
                            null,VideoCallObject.ERROR_PUBLISHER, opentokError.getErrorCode()+" :: "+opentokError.getMessage());
                    Log.info("opentok publishing error", "Prof Publish Stream error: "+ Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), "");
                }else {
                    CallLogUtils.logCallWithDetails(AppLoggingTags.PUBLISHER_ERROR, "-1", " UNKNOWN_ERROR", dto.caller, dto.sessionId, dto.token, dto.parseObject, dto.audioOnly);
                    TokCallUtils.reportCallError(dto.parseObject.getObjectId(),TokCallUtils.currentCallId,sessionId,dto.token,
                            null,VideoCallObject.ERROR_PUBLISHER, "No Error Message");
                    Log.info("opentok publishing error", "Prof Publish Stream error: "+ Calendar.getInstance().getTime(), "");
                }
                if (subscriberConnected){
                    TokCallUtils.completeCall(dto.parseObject.getObjectId(),dto.caller,null);
                }else {
                    // there was no ringing sound, so just send missed call
                    TokCallUtils.declineCall(dto.parseObject.getObjectId(),dto.caller,null);
                }
                // endCall runs before publisherListener.onError, so the secondary listener sees
                // the error after the session has been torn down.
                endCall();

                if (publisherListener != null){
                    publisherListener.onError(publisherKit, opentokError);
                }
            }
        });
        // Publishing is asynchronous; stream creation or an error arrives through the listener
        // above.
        session.publish(publisher);
    }

}
