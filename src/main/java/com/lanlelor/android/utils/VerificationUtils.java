/*
 * Three static listeners, set beforehand, receive the answers. Each public method builds the
 * target parameter, adds its own fields, and passes the function name, the answer key to report
 * and the listener to call. call then sorts the answer into errors or success.
 */
package com.lanlelor.android.utils;

import android.content.Context;

import com.lanlelor.android.raw.listeners.SmsVerificationListener;
import com.parse.ParseCloud;

import java.util.HashMap;
import java.util.Map;

/**
 * Phone verification through the backend: send the code by SMS, have it read by a voice call,
 * verify it. Each call takes the phone number, or the session token of a signed-in user whose
 * phone the server knows. A map answer with hasError goes to onError with its errorCode.
 */
public class VerificationUtils {

    public static boolean voiceCallEnabled = true;
    private static Context context;
    private static SmsVerificationListener sendCodeListener;
    private static SmsVerificationListener callListener;
    private static SmsVerificationListener verifyListener;

    public static void init(Context ctx) {
        // Only the application context is kept, so this static field holds no activity.
        context = ctx.getApplicationContext();
    }

    public static void setSendCodeListener(SmsVerificationListener listener) {
        sendCodeListener = listener;
    }

    public static void setCallListener(SmsVerificationListener listener) {
        callListener = listener;
    }

    public static void setVerifyListener(SmsVerificationListener listener) {
        verifyListener = listener;
    }

    public static void sendCode(String phoneOrToken, boolean isSessionToken) {
        HashMap<String, Object> params = target(phoneOrToken, isSessionToken);
        // On success the listener hears codeSent, then success with the answer's secret.
        call("sendCode", params, "secret", sendCodeListener);
    }

    public static void verifyCode(String phoneOrToken, String secret, String code, boolean isSessionToken) {
        HashMap<String, Object> params = target(phoneOrToken, isSessionToken);
        // The secret is sent back under the same key that sendCode and requestCodeCall report.
        // success receives the answer's phone value.
        params.put("secret", secret);
        params.put("code", code);
        call("verifyCode", params, "phone", verifyListener);
    }

    public static void requestCall(String phoneOrToken, String secret, boolean isSessionToken) {
        HashMap<String, Object> params = target(phoneOrToken, isSessionToken);
        params.put("secret", secret);
        call("requestCodeCall", params, "secret", callListener);
    }

    /**
     * Holds exactly one key: sessionToken when the flag is set, otherwise phone.
     */
    private static HashMap<String, Object> target(String phoneOrToken, boolean isSessionToken) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(isSessionToken ? "sessionToken" : "phone", phoneOrToken);
        return params;
    }

    private static void call(String function, HashMap<String, Object> params, final String resultKey, final SmsVerificationListener listener) {
        // The listener is the one passed at call time, so setting a new listener later does not
        // redirect an answer already on its way. With no listener the answer is dropped.
        ParseCloud.callFunctionInBackground(function, params, (Map<String, Object> result, com.parse.ParseException e) -> {
            if (listener == null) {
                return;
            }
            if (e != null) {
                listener.onError(e);
            } else if (result == null) {
                // A null answer without an exception reports onError(null).
                listener.onError(null);
            } else if (Boolean.TRUE.equals(result.get("hasError"))) {
                Object code = result.get("errorCode");
                // Numeric codes are passed as int, so 21.0 becomes 21. Anything else, including
                // null, is passed unchanged.
                listener.onError(code instanceof Number ? ((Number) code).intValue() : code);
            } else {
                if ("requestCodeCall".equals(function)) {
                    listener.onCallStarted();
                } else if ("sendCode".equals(function)) {
                    listener.codeSent();
                }
                Object value = result.get(resultKey);
                // A missing key gives success(null) rather than the text null.
                listener.success(value != null ? String.valueOf(value) : null);
            }
        });
    }
}
