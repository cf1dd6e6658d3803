/*
 * Every call goes through ParseCloud in the background and ends in deliver, which turns the answer
 * into onSuccess or onFailure. requestCall or startCall must succeed before endCall, cancelCall,
 * timeoutCall, checkCallStatus or fetchSessionInfo, because those send the stored requestedCallId.
 * The professional-side methods take the call id as a parameter and never touch the stored ids.
 */
package com.lanlelor.android.utils;

import android.os.Handler;

import com.lanlelor.android.raw.listeners.VideoCallCallback;
import com.parse.ParseCloud;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The call-control cloud calls of the voice and video call screens, and the call state they
 * share. Each method calls the cloud function of its own name; the user side (request, start,
 * end, cancel, timeout, status) works on the call id the request returned, the professional side
 * passes the call id it was rung with.
 */
public class TokCallUtils {

    /** The call id of the current user-side call, kept for the end, cancel and status calls. */
    private static String requestedCallId;
    /**
     * Set to the same id as the four fields below on each successful request or start. Nothing
     * else in this class writes them.
     */
    public static String callRecordId;
    public static String currentCallId;
    public static String activeCallId;
    public static String videoCallId;
    public static String lastCallId;
    /**
     * Screen and call flags kept in shared static state. This class declares them but never reads
     * or changes them.
     */
    public static boolean isCallScreenActive = false;
    public static boolean isCallActivityActive = false;
    public static boolean isCallScreenOpen = false;
    public static boolean isCallAnswered = false;
    public static boolean joining = false;
    public static boolean paused = false;
    /**
     * Timeout handler and task kept in shared state. This class neither schedules nor cancels
     * them.
     */
    public static Handler timeoutHandler;
    public static Runnable timeoutRunnable;

    public static void requestCall(String professionalId, ParseObject callObject, String requestId, VideoCallCallback callback, boolean isVoice) {
        placeCall("requestCall", professionalId, requestId, callback, isVoice);
    }

    public static void startCall(String professionalId, ParseObject callObject, String requestId, VideoCallCallback callback, boolean isVoice) {
        placeCall("startCall", professionalId, requestId, callback, isVoice);
    }

    private static void placeCall(String function, String professionalId, String requestId, final VideoCallCallback callback, boolean isVoice) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("professionalId", professionalId);
        params.put("isVoice", isVoice);
        // A null requestId is sent as an empty string, so the parameter is always present.
        params.put("requestId", requestId != null ? requestId : "");
        ParseCloud.callFunctionInBackground(function, params, (Map<String, Object> result, com.parse.ParseException e) -> {
            // On failure the stored ids keep the previous call's values.
            if (e == null && result != null) {
                // String.valueOf turns a missing callId into the text null, which is then stored
                // like any other id.
                String callId = String.valueOf(result.get("callId"));
                requestedCallId = callId;
                callRecordId = callId;
                currentCallId = callId;
                activeCallId = callId;
                videoCallId = callId;
            }
            // The callback runs whether or not the ids were stored.
            deliver(callback, result, e);
        });
    }

    public static void checkCallStatus(VideoCallCallback callback) {
        fetchCall("checkCallStatus", callback);
    }

    public static void fetchSessionInfo(VideoCallCallback callback) {
        fetchCall("fetchSessionInfo", callback);
    }

    private static void fetchCall(String function, final VideoCallCallback callback) {
        HashMap<String, Object> params = new HashMap<>();
        // Before any successful request or start, the callId sent is null.
        params.put("callId", requestedCallId);
        ParseCloud.callFunctionInBackground(function, params, (ParseObject result, com.parse.ParseException e) -> deliver(callback, result, e));
    }

    public static void endCall(String professionalId, VideoCallCallback callback) {
        callFunction("endCall", requestedCallId, callback);
    }

    public static void cancelCall(String professionalId, VideoCallCallback callback) {
        callFunction("cancelCall", requestedCallId, callback);
    }

    public static void timeoutCall(String professionalId, VideoCallCallback callback) {
        callFunction("timeoutCall", requestedCallId, callback);
    }

    /**
     * Uses the id passed in rather than the stored one, so it serves a call this device was rung
     * with.
     */
    public static void joinCall(String userId, String callId, VideoCallCallback callback) {
        callFunction("joinCall", callId, callback);
    }

    public static void declineCall(String userId, String callId, VideoCallCallback callback) {
        callFunction("declineCall", callId, callback);
    }

    public static void completeCall(String userId, String callId, VideoCallCallback callback) {
        callFunction("completeCall", callId, callback);
    }

    public static void reportNoAnswer(String userId, String callId, VideoCallCallback callback) {
        callFunction("reportNoAnswer", callId, callback);
    }

    /**
     * Reports a session, publisher or subscriber error of a call; the answer is not waited for.
     */
    public static void logCallError(String professionalId, String callId, String sessionId, String extra, String token, String source, String message) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("callId", callId);
        params.put("sessionId", sessionId);
        params.put("source", source);
        params.put("message", message);
        // Fire and forget: a failure is only written to the debug log, and no callback is called.
        ParseCloud.callFunctionInBackground("logCallError", params, (Object result, com.parse.ParseException e) -> {
            if (e != null) Log.debug("TokCallUtils", "logCallError failed: " + e.getMessage());
        });
    }

    public static void reportCallError(String userId, String callId, String sessionId, String token, String extra, String source, String message) {
        logCallError(userId, callId, sessionId, extra, token, source, message);
    }

    private static void callFunction(String function, String callId, final VideoCallCallback callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("callId", callId);
        ParseCloud.callFunctionInBackground(function, params, (HashMap<String, Object> result, com.parse.ParseException e) -> deliver(callback, result, e));
    }

    private static void deliver(VideoCallCallback callback, Object result, com.parse.ParseException e) {
        // A null callback drops the answer silently.
        if (callback == null) {
            return;
        }
        if (e == null) {
            // A null result with no exception still counts as success and is passed on as null.
            callback.onSuccess(result);
        } else {
            callback.onFailure(e);
        }
    }
}
