/*
 * Runs one incoming call for a professional over OpenTok, from answering to teardown. init creates
 * a fresh TokDTO and registers an instance of this class with the phone-state and push
 * observables. joinProf asks the backend for the TokBox session id and token, then initSession
 * connects; onConnected publishes the local audio and onStreamReceived subscribes to the remote
 * stream. Every failure path, a dropped stream, a timeout, a push saying the call was handled
 * elsewhere and going off-hook on the cellular line all end in endCall, which runs once per init.
 * All state is static, so only one call is tracked at a time, and init must run before any other
 * method because nearly all of them read tokDTO.
 */
package com.lanlelor.android.utils.callutils;

import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lanlelor.android.basirly.GeneralActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.raw.VideoCallObject;
import com.lanlelor.android.raw.database.AppLoggingTags;
import com.lanlelor.android.raw.listeners.VideoCallCallback;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MediaUtils;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.NotificationUtils;
import com.lanlelor.android.utils.PhoneCallObservable;
import com.lanlelor.android.utils.PhoneCallReceiver;
import com.lanlelor.android.utils.TokCallUtils;
import com.lanlelor.android.utils.TokLogUtils;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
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
 * Manages the TokBox session of a professional's call from end to end:
 * joining, connecting, publishing, subscribing, and ending the call.
 */
public class TokSessionUtils implements Observer {

    /**
     * The observer that init adds to both observables and endCall removes; it is kept here so
     * endCall can remove the same object that was added.
     */
    private static TokSessionUtils tokSessionUtils;

    /**
     * Per-call data read by almost every logging and backend call; init replaces it with a new
     * object. Its sessionId and professional fields are read here but never assigned in this
     * class.
     */
    public static TokDTO tokDTO;
    /**
     * Gets tokCallEnding straight away inside endCall, and tokCallEnded about 1.5 seconds later
     * from the delayed block.
     */
    private static TokCallEndedListener callEndedListener;

    /**
     * Makes endCall run only once per call; only init clears it. The join callbacks also check it,
     * so a backend reply that arrives after the call ended does nothing.
     */
    private static boolean callEnded;
    private static Handler timeOutHandler;
    private static Runnable timeOutRunnable;
    /**
     * Delay before an unanswered call is rejected: 80 * 1000 = 80000 ms, or 80 seconds.
     * postDelayed reads it when the handler is armed, so setTimeOut only affects handlers armed
     * afterwards.
     */
    private static long TIME_OUT = 80 * 1000;

    /**
     * Set when the backend join succeeds and again when the TokBox session connects. It picks the
     * branch taken in endCall and lets the timeout skip. reset, onDisconnected and the session
     * onError clear it.
     */
    private static boolean sessionConnected;
    /**
     * True while the subscriber to the remote stream is connected. When the session is connected,
     * endCall sends the backend a reject only while this is false.
     */
    private static boolean sessionSubscriptionSuccess;
    /**
     * The user's speaker choice. init clears it, and plugging in a headset forces it back to
     * false.
     */
    public static boolean isSpeakerEnabled;

    /**
     * Set by the first remote stream and cleared by reset at the end of endCall.
     */
    private static boolean streamReceived;

    // Prof call Variables
    public static Session mSession;
    /**
     * Audio-only local publisher built in publishStream; endTokSession detaches its listener.
     */
    public static Publisher mPublisher;
    /**
     * Subscriber for the most recent remote stream. Each received stream replaces it, so
     * endTokSession only detaches the last one.
     */
    public static Subscriber mSubscriber;

    /**
     * Outside listeners that get selected events forwarded from the internal OpenTok callbacks.
     * The session listener only gets onStreamReceived.
     */
    private static Session.SessionListener sessionListener;
    private static SubscriberKit.SubscriberListener subscriberListener;
    private static PublisherKit.PublisherListener publisherListener;

    public static void setSessionConnected(boolean isConnected) {
        sessionConnected = isConnected;
    }

    public static void setActivityHeadsetStatus(HeadSetStatusManager.HeadSetStatus headsetStatus) {
        activityHeadsetStatus = headsetStatus;
    }

    /**
     * UI-side callback. It gets headsetPlugged only when an audio device exists and the speaker
     * was on, and headsetUnPlugged whenever an audio device exists.
     */
    public static HeadSetStatusManager.HeadSetStatus activityHeadsetStatus;

    public static boolean isStreamReceived() {
        return streamReceived;
    }

    public static boolean isSessionConnected() {
        return sessionConnected;
    }

    /**
     * Builds a new instance on every call; init keeps the result in tokSessionUtils.
     */
    public static TokSessionUtils getInstance() {
        return new TokSessionUtils();
    }

    public static void setTimeOut(long timeOutMills) {
        TIME_OUT = timeOutMills;
    }

    /**
     * Prepares a new call. It clears the speaker choice, starts listening for phone-state changes,
     * registers one observer instance for both phone and push events, starts a fresh TokDTO with
     * the voice flag, reopens endCall and registers for headset events. It does not clear
     * sessionConnected or streamReceived; the previous endCall's reset already did.
     */
    public static void init(boolean isVoiceCall) {
        isSpeakerEnabled = false;
        PhoneCallReceiver.registerReceiver(MyUtility.getContext());
        tokSessionUtils = TokSessionUtils.getInstance();
        MyUtility.phoneCallObservable.addObserver(tokSessionUtils);
        MyUtility.pushCallbackObservable.addObserver(tokSessionUtils);
        tokDTO = new TokDTO();
        tokDTO.isVoice = isVoiceCall;
        callEnded = false;
        HeadSetStatusManager.Companion.registerReceiver(headSetStatus);
    }
    /**
     * On plug-in with the speaker on, audio moves to the handset output so the headset carries it,
     * and the speaker flag is cleared. On unplug, returnAudioToSelectedOutput reapplies whatever
     * the flag now says.
     */
    public static HeadSetStatusManager.HeadSetStatus headSetStatus = new HeadSetStatusManager.HeadSetStatus() {
        @Override
        public void headsetPlugged() {
            if(AudioDeviceManager.getAudioDevice() != null) {
                if (isSpeakerEnabled) {
                    AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset);
                    isSpeakerEnabled = false;
                    activityHeadsetStatus.headsetPlugged();
                }
            }
        }

        @Override
        public void headsetUnPlugged() {
            returnAudioToSelectedOutput();
        }
    };

    /**
     * Clears only these two flags. callEnded, sessionSubscriptionSuccess and the speaker flag keep
     * their values.
     */
    public static void reset() {
        sessionConnected = false;
        streamReceived = false;
    }

    public static void setCallEndedListener(TokCallEndedListener listener) {
        callEndedListener = listener;
    }

    public static void setSessionListener(Session.SessionListener listener) {
        sessionListener = listener;
    }

    public static void setSubscriberListener(SubscriberKit.SubscriberListener listener) {
        subscriberListener = listener;
    }

    public static void setPublisherListener(PublisherKit.PublisherListener listener) {
        publisherListener = listener;
    }

    /**
     * Answers the call on this device. It stops the ring, plays the welcome sound, logs the answer
     * and cancels the timeout so it cannot reject a call that was answered. It then asks the
     * backend to join. Success goes on to initSession; failure rejects the call and ends it.
     */
    public static void joinProf() {
        CallRingUtils.stopRinging();
        CallRingUtils.playWlecomeProf(MyUtility.getContext());
        TokLogUtils.trackCallLog(AppLoggingTags.PROF_PRESSED_ANSWER, tokDTO.sessionId, null,
                null, tokDTO.professional, tokDTO.isVoice);
        // With this true, update no longer ends the call on pushes that carry callStarted or
        // callRejected for this session.
        TokCallUtils.VideoCallAnsweredFromThisDevice = true;
        disableTimoutHandler();
        TokCallUtils.joinProToVideoCall(tokDTO.professional.getObjectId(), tokDTO.sessionId, new VideoCallCallback() {
            @Override
            public void callSuccessful(Object object) {
                // Skips the reply if the call already ended while the backend request was pending.
                if (!callEnded) {
                    HashMap returnedParams = (HashMap) object;
                    // Set before TokBox connects, so a later endCall already takes the connected
                    // branch and a pending timeout is skipped.
                    sessionConnected = true;
                    // The backend map supplies the TokBox session id and token. String.valueOf
                    // turns a missing entry into the text "null" rather than throwing.
                    TokSessionUtils.initSession(String.valueOf(returnedParams.get(VideoCallObject.sessionId)), String.valueOf(returnedParams.get(VideoCallObject.token)));
                    TokLogUtils.trackCallLog(AppLoggingTags.PROF_ROOM_NUMBER_RECEIVED, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                    Log.i("", "the video join is success " + returnedParams.get(VideoCallObject.sessionId));
                    Log.parse("Opentok", "the video join prof is success " + Calendar.getInstance().getTime(), "");
                }
            }

            @Override
            public void callError(Object object) {
                if (!callEnded) {
                    Log.i("", "the video join is success");
                    String errorCode = "";
                    String errorMsg = "";
                    // Only a ParseException gives a code and a message; any other error object is
                    // logged with empty strings.
                    if (object != null && object instanceof ParseException) {
                        errorCode = String.valueOf(((ParseException) object).getCode());
                        errorMsg = ((ParseException) object).getMessage();
                    }
                    TokLogUtils.trackCallLogError(AppLoggingTags.PROF_ROOM_NUMBER_ERROR, errorCode, errorMsg, tokDTO.sessionId, null, null, tokDTO.professional, tokDTO.isVoice);
                    TokCallUtils.rejectProVideoCall(tokDTO.professional.getObjectId(), tokDTO.sessionId, null);
                    // If sessionConnected is false, endCall with no arguments takes the
                    // missed-call branch and shows a missed-call notification.
                    endCall();
                }
            }
        });
    }

    /**
     * Stores the TokBox credentials, builds a Session from the API key in resources, sets output
     * to the handset and installs the internal listener. It then starts connecting. The result
     * comes back later through the listener, not from this method.
     */
    public static void initSession(final String tokSessionId, final String token) {
        tokDTO.tokSessionId = tokSessionId;
        tokDTO.token = token;

        TokLogUtils.trackCallLog(AppLoggingTags.PROF_TOK_SESSION_START, tokDTO.sessionId, tokDTO.tokSessionId, token, tokDTO.professional, tokDTO.isVoice);

        mSession = new Session.Builder(MyUtility.getContext(), MyUtility.getContext().getString(R.string.opentok_api_key), tokSessionId).build();
        // The call always starts on the handset earpiece, whatever isSpeakerEnabled says;
        // returnAudioToSelectedOutput is what applies the speaker choice.
        AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset);
        AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset);
        mSession.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                sessionConnected = true;
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_TOK_SESSION_SUCCESS, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                Log.parse("OPENTOK", "Prof Connected " + Calendar.getInstance().getTime(), "");
                // Publishing needs a connected session, so it starts here and not in initSession.
                publishStream();
            }

            @Override
            public void onDisconnected(Session session) {
                sessionSubscriptionSuccess = false;
                sessionConnected = false;
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_TOK_SESSION_DISCONNECT, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                // Clearing the current session id stops the session-id check in update from
                // matching later pushes.
                TokCallUtils.currentSessionId = null;
                Log.parse("OPENTOK", "Prof Disconnected " + Calendar.getInstance().getTime(), "");
                // A disconnect caused by endTokSession also lands here, and endCall returns at
                // once because callEnded is already set.
                endCall();
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                streamReceived = true;
                // The remote party has joined, so any ringing is stopped.
                CallRingUtils.stop();
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_TOK_SESSION_USER_STREAM_RECEIVED, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                Log.i("opentok", "Stream Received");
                Log.parse("OPENTOK", "Prof Stream Received " + Calendar.getInstance().getTime(), "");
                // Posts the ongoing-call notification, which endCall later removes.
                NotificationUtils.generateCallNotification(MyUtility.getContext(), MyUtility.appContext.getString(R.string.call_in_progress));
                // Subscribes before forwarding, so the outside listener already sees mSubscriber
                // set.
                subscribeStream(stream);
                if (sessionListener != null)
                    sessionListener.onStreamReceived(session, stream);
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_TOK_SESSION_USER_STREAM_DESTROYED, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                Log.parse("OPENTOK", "Prof Stream Dropped " + Calendar.getInstance().getTime(), "");
                // Any dropped remote stream ends the whole call at once; nothing waits for a
                // reconnect.
                endCall();
            }

            @Override
            public void onError(Session session, OpentokError opentokError) {
                sessionConnected = false;
                sessionSubscriptionSuccess = false;
                // Without an error object the code is logged as -1 with an unknown-error text.
                // With one, the backend log gets "code :: message".
                if (opentokError != null) {
                    Log.parse("OPENTOK", "Prof Connecting error: " + Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), "");
                    TokLogUtils.trackCallLogError(AppLoggingTags.PROF_TOK_SESSION_ERROR, String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                    TokCallUtils.logError(tokDTO.professional.getObjectId(), TokCallUtils.currentSessionId, mSession.getSessionId(), tokDTO.token, null, VideoCallObject.CONNECT, opentokError.getErrorCode() + " :: " + opentokError.getMessage());
                } else {
                    TokLogUtils.trackCallLogError(AppLoggingTags.PROF_TOK_SESSION_ERROR, "-1", " UNKNOWN_ERROR", tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                    TokCallUtils.logError(tokDTO.professional.getObjectId(), TokCallUtils.currentSessionId, mSession.getSessionId(), tokDTO.token, null, VideoCallObject.CONNECT, "No Error Message");
                    Log.parse("OPENTOK", "Prof Connecting error: " + Calendar.getInstance().getTime(), "");
                }

                // Cleared only after logError, so the backend log still carries the current
                // session id.
                TokCallUtils.currentSessionId = null;
                endCall();
            }
        });
        mSession.connect(token);

    }

    /**
     * Builds a publisher with no video track, so only audio is sent even on video calls. Its
     * callbacks log each stage and forward it to publisherListener. The result arrives
     * asynchronously after mSession.publish.
     */
    public static void publishStream() {
        TokLogUtils.trackCallLog(AppLoggingTags.PROF_PUBLISH_START, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
        mPublisher = new Publisher.Builder(MyUtility.getContext()).videoTrack(false).build();
        mPublisher.setPublisherListener(new PublisherKit.PublisherListener() {
            @Override
            public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_PUBLISH_SUCCESS, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                Log.parse("OPENTOK", "Prof Publishing Stream Created " + Calendar.getInstance().getTime(), "");
                if (publisherListener != null)
                    publisherListener.onStreamCreated(publisherKit, stream);
            }

            @Override
            public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_PUBLISH_DESTROYED, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                Log.parse("OPENTOK", "Prof Publishing Stream Destroyed " + Calendar.getInstance().getTime(), "");
                if (publisherListener != null)
                    publisherListener.onStreamDestroyed(publisherKit, stream);
            }

            @Override
            public void onError(PublisherKit publisherKit, OpentokError opentokError) {
                // "NULL" stands in for the session id in the log when no session exists.
                String sessionId = "NULL";
                if (mSession != null)
                    sessionId = mSession.getSessionId();
                if (opentokError != null) {
                    TokLogUtils.trackCallLogError(AppLoggingTags.PROF_PUBLISH_ERROR, String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                    TokCallUtils.logError(tokDTO.professional.getObjectId(), TokCallUtils.currentSessionId, sessionId, tokDTO.token, null, VideoCallObject.PUBLISH, opentokError.getErrorCode() + " :: " + opentokError.getMessage());
                    Log.parse("opentok publishing error", "Prof Publish Stream error: " + Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), "");
                } else {
                    TokLogUtils.trackCallLogError(AppLoggingTags.PROF_PUBLISH_ERROR, "-1", " UNKNOWN_ERROR", tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                    TokCallUtils.logError(tokDTO.professional.getObjectId(), TokCallUtils.currentSessionId, sessionId, tokDTO.token, null, VideoCallObject.PUBLISH, "No Error Message");
                    Log.parse("opentok publishing error", "Prof Publish Stream error: " + Calendar.getInstance().getTime(), "");
                }
                // endCall runs before the outside listener hears of the error, so tokCallEnding
                // has already fired by then. The subscriber error path does this in the reverse
                // order.
                endCall();
                if (publisherListener != null)
                    publisherListener.onError(publisherKit, opentokError);
            }
        });
        mSession.publish(mPublisher);
    }

    /**
     * Builds a subscriber for the given remote stream and attaches it to mSession. Its callbacks
     * keep sessionSubscriptionSuccess up to date and forward each event to subscriberListener.
     */
    public static void subscribeStream(Stream stream) {
        TokLogUtils.trackCallLog(AppLoggingTags.PROF_SUBSCRIBE_START, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
        mSubscriber = new Subscriber.Builder(MyUtility.getContext(), stream).build();
        mSubscriber.setSubscriberListener(new SubscriberKit.SubscriberListener() {
            @Override
            public void onConnected(SubscriberKit subscriberKit) {
                // With this true, a connected-branch endCall with a reject or cell answer skips
                // the backend reject.
                sessionSubscriptionSuccess = true;
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_SUBSCRIBE_SUCCESS, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                Log.parse("OPENTOK", "Prof Subscription connected " + Calendar.getInstance().getTime(), "");
                if (subscriberListener != null)
                    subscriberListener.onConnected(subscriberKit);
            }

            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {
                sessionSubscriptionSuccess = false;
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_SUBSCRIBE_DESTROYED, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                Log.parse("OPENTOK", "Prof Subscription disconnected " + Calendar.getInstance().getTime(), "");
                if (subscriberListener != null)
                    subscriberListener.onDisconnected(subscriberKit);
            }

            @Override
            public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
                sessionSubscriptionSuccess = false;
                String sessionId = "NULL";
                if (mSession != null)
                    sessionId = mSession.getSessionId();
                if (opentokError != null) {
                    TokLogUtils.trackCallLogError(AppLoggingTags.PROF_SUBSCRIBE_ERROR, String.valueOf(opentokError.getErrorCode().getErrorCode()), opentokError.getMessage(), tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                    TokCallUtils.logError(tokDTO.professional.getObjectId(), TokCallUtils.currentSessionId, sessionId, tokDTO.token, null, VideoCallObject.SUBSCRIBE, opentokError.getErrorCode() + " :: " + opentokError.getMessage());
                    Log.parse("opentok subscribing error", "Prof Subcriber Stream error: " + Calendar.getInstance().getTime() + " " + opentokError.getMessage() + " / " + opentokError.getErrorCode(), "");
                } else {
                    TokLogUtils.trackCallLogError(AppLoggingTags.PROF_SUBSCRIBE_ERROR, "-1", " UNKNOWN_ERROR", tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                    TokCallUtils.logError(tokDTO.professional.getObjectId(), TokCallUtils.currentSessionId, sessionId, tokDTO.token, null, VideoCallObject.SUBSCRIBE, "No Error Message");
                    Log.parse("opentok subscribing error", "Prof Subcriber Stream error: " + Calendar.getInstance().getTime(), "");
                }
                if (subscriberListener != null)
                    subscriberListener.onError(subscriberKit, opentokError);
                // The outside listener is told of the error first, then the call ends.
                endCall();
            }
        });
        mSession.subscribe(mSubscriber);
    }


    /**
     * Disconnects the session and then detaches the publisher and subscriber listeners. The
     * session listener stays attached, so the asynchronous onDisconnected still runs but returns
     * from endCall early.
     */
    public static void endTokSession() {
        if (mSession != null)
            mSession.disconnect();
        if (mPublisher != null)
            mPublisher.setPublisherListener(null);
        if (mSubscriber != null)
            mSubscriber.setSubscriberListener(null);
    }


    /**
     * Arms the no-answer timeout on the calling thread's looper, so it must be called from a
     * thread that has a Looper. After TIME_OUT it logs the timeout, tells the backend and ends the
     * call, unless the session already counts as connected.
     */
    public static void initializeTimoutHandler() {
        timeOutHandler = new Handler();
        timeOutRunnable = new Runnable() {
            @Override
            public void run() {
                // Skips the timeout if the join or connect already succeeded. joinProf normally
                // cancels this runnable first anyway.
                if (isSessionConnected()) return;
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_REJECT_TIME_OUT, tokDTO.sessionId, null, null, tokDTO.professional, tokDTO.isVoice);
                TokCallUtils.rejectProVideoCallTimeOut(tokDTO.professional.getObjectId(), tokDTO.sessionId, null);
                endCall();
            }
        };
        timeOutHandler.postDelayed(timeOutRunnable, TIME_OUT);
    }

    /**
     * Cancels the timeout and drops everything posted to that handler. Setting the field to null
     * makes repeated calls do nothing.
     */
    public static void disableTimoutHandler() {
        if (timeOutHandler != null) {
            timeOutHandler.removeCallbacks(timeOutRunnable);
            timeOutHandler.removeCallbacksAndMessages(null);
            timeOutHandler = null;
        }
    }

    /**
     * The objects to be sent are as following...1st arg: Boolean to determine if the call rejected, 2nd args: Boolean to determine  if the call answered on the cellular network, 3rd arg (optional): present when the call was handled on another device, so no missed-call notification is shown
     *
     * @param objects
     */
    public static void endCall(Object... objects) {
        // Returns at once if the call has already ended, so overlapping triggers such as a
        // disconnect after an error clean up only once.
        if (callEnded) return;
        callEnded = true;

        // Argument one is the rejected flag and argument two is the cellular-answer flag. Each
        // must be a non-null Boolean, since unboxing null throws and another type fails the cast.
        // For example, going off-hook calls endCall(false, true), which sets
        // answeredOncellNetwork.
        boolean wasCallRejected = false;
        boolean answeredOncellNetwork = false;

        if (objects != null && objects.length > 0) {
            wasCallRejected = (boolean) objects[0];
            if (objects.length > 1)
                answeredOncellNetwork = (boolean) objects[1];
        }

        CallRingUtils.stopRinging();
        NotificationUtils.removeCallNotification();

        // When connected, a reject or cell answer is logged, and a backend reject is sent only if
        // no subscription succeeded; with neither flag nothing is sent. When not connected, a
        // reject or cell answer always sends a backend reject. Otherwise a missed-call
        // notification is shown, unless a third argument is present.
        if (sessionConnected) {
            if (wasCallRejected) {
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_ENDED_CALL, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                if (!sessionSubscriptionSuccess) {
                    TokCallUtils.rejectProVideoCall(tokDTO.professional.getObjectId(), tokDTO.sessionId, null);
                }
            } else if (answeredOncellNetwork) {
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_PRESSED_ANSWER_ON_GSM, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                if (!sessionSubscriptionSuccess) {
                    TokCallUtils.rejectProVideoCall(tokDTO.professional.getObjectId(), tokDTO.sessionId, null);
                }
            }
        } else {
            if (wasCallRejected) {
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_PRESSED_REJECT, tokDTO.sessionId, null, null, tokDTO.professional, tokDTO.isVoice);
                TokCallUtils.rejectProVideoCall(tokDTO.professional.getObjectId(), tokDTO.sessionId, null);
            } else if (answeredOncellNetwork) {
                TokLogUtils.trackCallLog(AppLoggingTags.PROF_PRESSED_ANSWER_ON_GSM, tokDTO.sessionId, null, null, tokDTO.professional, tokDTO.isVoice);
                TokCallUtils.rejectProVideoCall(tokDTO.professional.getObjectId(), tokDTO.sessionId, null);
            } else if (objects == null || objects.length < 3) {
                GeneralActivity.callType = 3;
                NotificationUtils.generateCallNotification(MyUtility.getContext(), MyUtility.getContext().getString(R.string.missed_voice_call));
                NotificationUtils.showAlways();
            }
        }
        // Clears the call flags and detaches the phone and push observers, so no further events
        // reach update for this call.
        TokCallUtils.VideoCallInProgress = false;
        TokCallUtils.currentSessionId = null;
        PhoneCallReceiver.unregisterReceiver(MyUtility.getContext());
        MyUtility.phoneCallObservable.deleteObserver(tokSessionUtils);
        MyUtility.pushCallbackObservable.deleteObserver(tokSessionUtils);

        disableTimoutHandler();

        endTokSession();
        CallRingUtils.playCallEndedVoice(MyUtility.getContext());

        // About 1.5 seconds later, on the current thread's looper, this block clears
        // callInProgress, hides the return-to-call view, stops media, restores the earlier audio
        // settings and fires tokCallEnded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GeneralActivity.callInProgress = false;
                if (GeneralActivity.returnToVideo != null) {
                    GeneralActivity.returnToVideo.setVisibility(View.GONE);
                }
                MediaUtils.stop();
                GeneralActivity.setPreviousAudioSettings();
                if (callEndedListener != null) {
                    callEndedListener.tokCallEnded();
                }
            }
        }, 1500);
        // tokCallEnding fires straight away, before the delayed block.
        if (callEndedListener != null) {
            callEndedListener.tokCallEnding();
        }
        // reset runs last, so the branches above still see this call's sessionConnected.
        reset();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) arg;
            Log.i("opentok", "the push received is: " + jsonObject.toString());
            try {
                if (jsonObject.getString(VideoCallObject.videoCallSessionId).equals(TokCallUtils.currentSessionId)) {
                    if (!TokCallUtils.VideoCallAnsweredFromThisDevice && (jsonObject.has(VideoCallObject.callStarted) || jsonObject.has(VideoCallObject.callRejected)))
                        endCall(false, false, true);
                    if (jsonObject.has(VideoCallObject.callCancelled) || jsonObject.has(VideoCallObject.callTimedOut)) {
                        if (jsonObject.has(VideoCallObject.callTimedOut))
                            TokLogUtils.trackCallLog(AppLoggingTags.PROF_TIMEOUT_CALL, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                        else if (jsonObject.has(VideoCallObject.callCancelled))
                            TokLogUtils.trackCallLog(AppLoggingTags.PROF_RECEIVED_END_CALL, tokDTO.sessionId, tokDTO.tokSessionId, tokDTO.token, tokDTO.professional, tokDTO.isVoice);
                        endCall();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (o instanceof PhoneCallObservable) {
            // Restores the earlier audio settings on every phone state change, but only going
            // off-hook ends the call, as answered on the cellular network.
            GeneralActivity.setPreviousAudioSettings();
            if (arg != null && arg.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                endCall(false, true);
            }
        }
    }

    /**
     * Reapplies the speaker choice to the OpenTok audio device and tells the UI callback. If there
     * is no audio device, it does nothing.
     */
    public static void returnAudioToSelectedOutput(){
        if (AudioDeviceManager.getAudioDevice() != null) {
            if (isSpeakerEnabled) {
                AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.SpeakerPhone);
            } else{
                AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset);
            }
            activityHeadsetStatus.headsetUnPlugged();
        }
    }
}
