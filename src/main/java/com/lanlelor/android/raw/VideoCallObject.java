/*
 * Collects the string keys and labels of call handling as constants. Many names are aliases bound
 * to an earlier constant, so they always compare equal, and editing the first value changes every
 * alias. Everything is static final with no instance state, and the values are compile-time
 * constants inlined into callers.
 */
package com.lanlelor.android.raw;

/**
 * Keys of the call data that comes by push (OneSignal additionalData), in call intents and in
 * the results of the call cloud functions; and the labels of the call error logs. Names that
 * callers use for one key hold the same value.
 */
public class VideoCallObject {
    /** OpenTok session id and token. */
    public static final String SESSION_ID = "sessionId";
    public static final String sessionId = SESSION_ID;
    public static final String KEY_SESSION_ID = SESSION_ID;
    /**
     * Shared by five names, so any of them reads the same push or extra entry.
     */
    public static final String TOKEN = "token";
    public static final String token = TOKEN;
    public static final String KEY_TOKEN = TOKEN;
    public static final String USER_TOKEN = TOKEN;
    public static final String SESSION_TOKEN = TOKEN;
    /** Id of the call the push is about. */
    public static final String CALL_ID = "callId";
    public static final String KEY_CALL_ID = CALL_ID;
    public static final String ACTIVE_CALL_ID = CALL_ID;
    /**
     * Holds "callId", the same key as CALL_ID, not the value of SESSION_ID.
     */
    public static final String videoCallSessionId = CALL_ID;
    /** A push with this key is about a call (and doesn't refresh the professional dashboard). */
    public static final String k = CALL_ID;

    /** Call events: a push carries one of these keys. */
    public static final String CALL_STARTED = "callStarted";
    public static final String callStarted = CALL_STARTED;
    public static final String CALL_ENDED = "callEnded";
    public static final String KEY_ENDED = CALL_ENDED;
    public static final String END_CALL = CALL_ENDED;
    public static final String CALL_CANCELLED = "callCancelled";
    public static final String KEY_CANCELLED = CALL_CANCELLED;
    public static final String callCancelled = CALL_CANCELLED;
    /**
     * The key text is "callRejected"; KEY_REJECTED and callRejected share it.
     */
    public static final String CALL_DECLINED = "callRejected";
    public static final String KEY_REJECTED = CALL_DECLINED;
    public static final String callRejected = CALL_DECLINED;
    /**
     * This and the keys below up to ERROR have no alias and each stand alone.
     */
    public static final String KEY_BUSY = "callBusy";
    public static final String CALL_COMPLETED = "callCompleted";
    public static final String CALL_TERMINATED = "callTerminated";
    public static final String callTimedOut = "callTimedOut";
    /**
     * An event key, distinct from the error-location labels below, such as ERROR_SESSION.
     */
    public static final String ERROR = "error";

    /** Extras of the incoming call screen. */
    public static final String CALL_LOG_SESSION_ID = "callLogSessionId";
    /** Long: ring time in milliseconds. */
    public static final String TIMEOUT = "timeout";
    public static final String CALLER_ID = "callerId";
    public static final String CONTEXT_OBJECT_ID = "contextObjectId";

    /** Where a call error happened (error logs). */
    public static final String CONNECT = "connect";
    /**
     * Four more names are bound to "session", so logs written with any of them share the same
     * label.
     */
    public static final String ERROR_SESSION = "session";
    public static final String ERROR_TYPE_SESSION = ERROR_SESSION;
    public static final String SESSION_ERROR = ERROR_SESSION;
    public static final String SOURCE_SESSION = ERROR_SESSION;
    public static final String ERROR_PUBLISHER = "publisher";
    public static final String ERROR_TYPE_PUBLISHER = ERROR_PUBLISHER;
    public static final String PUBLISHER_ERROR = ERROR_PUBLISHER;
    public static final String SOURCE_PUBLISHER = ERROR_PUBLISHER;
    /**
     * Also "publisher", the same as ERROR_PUBLISHER.
     */
    public static final String PUBLISH = ERROR_PUBLISHER;
    public static final String ERROR_SUBSCRIBER = "subscriber";
    public static final String ERROR_TYPE_SUBSCRIBER = ERROR_SUBSCRIBER;
    public static final String SUBSCRIBER_ERROR = ERROR_SUBSCRIBER;
    public static final String SOURCE_SUBSCRIBER = ERROR_SUBSCRIBER;
    /**
     * Also "subscriber", the same as ERROR_SUBSCRIBER.
     */
    public static final String SUBSCRIBE = ERROR_SUBSCRIBER;
}
