/*
 * Saves call-log records to the Parse call-log table in the background, only while
 * DefaultConfig.CALL_LOG_ENABLED is true. Both methods fill the record the same way: optional call
 * fields when non-null, the user pointer, device id, proxy details from the TokProxyUtils
 * singleton, client time, platform and language. The static fields sessionId and contextObjectId
 * are shared state set elsewhere, and they are read anew on every call. logCallWithDetails also
 * records an error code and message, and it omits status when status is null.
 */
package com.lanlelor.android.utils;

import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.TokClientCallLog;
import com.lanlelor.android.utils.calls.TokProxyUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public abstract class CallLogUtils {

    /**
     * Copied into every later record while it is non-null.
     */
    public static String sessionId;
    public static String requestId;
    public static String userId;
    /**
     * Starts empty rather than null; while empty, the USER field is left to the current user.
     */
    public static String contextObjectId = "";

    /**
     * Logs one call with a status that is always written, even when null. Fields passed as null
     * are left out of the record.
     */
    public static void logCall(String status, String phoneNumber, String operatorName, String country, ParseObject callDetail, boolean isProxy){
        if (DefaultConfig.CALL_LOG_ENABLED){
            ParseObject callLog = new ParseObject(DatabaseTables.TOK_CLIENT_CALL_LOG);
            if (phoneNumber!=null){
                callLog.put(TokClientCallLog.PHONE_NUMBER, phoneNumber);
            }

            if (sessionId!=null){
                callLog.put(TokClientCallLog.SESSION_ID, sessionId);
            }

            if (operatorName!=null){
                callLog.put(TokClientCallLog.OPERATOR_NAME, operatorName);
            }

            if (country!=null){
                callLog.put(TokClientCallLog.COUNTRY, country);
            }

            if (ParseUser.getCurrentUser()!=null) {
                callLog.put(TokClientCallLog.USER, ParseUser.getCurrentUser());
            }

            callLog.put(TokClientCallLog.OPEN_UDID, MyUtility.getOpenUdid());

            // Written after the current user, so whenever contextObjectId is non-empty it
            // overwrites the USER field set just above.
            if (CallLogUtils.contextObjectId!=null && !CallLogUtils.contextObjectId.isEmpty()){
                callLog.put(TokClientCallLog.USER, ParseObject.createWithoutData(DatabaseTables.USER, CallLogUtils.contextObjectId));
            }

            if (callDetail!=null){
                // The call detail is stored as a pointer built only from its object id, so
                // callDetail must already have been saved.
                callLog.put(TokClientCallLog.CALL_DETAIL, ParseObject.createWithoutData(DatabaseTables.CALL_DETAIL,callDetail.getObjectId()));
            }


            callLog.put(TokClientCallLog.STATUS, status);
            callLog.put(TokClientCallLog.IS_PROXY, isProxy);
            callLog.put(TokClientCallLog.PROXY_OPERATOR_NAME, TokProxyUtils.Companion.getInstance().getOperatorName());
            // The proxy IP is written only when it is non-empty; the other proxy fields are
            // written as returned.
            if (!TokProxyUtils.Companion.getInstance().getProxyIp().isEmpty())
                callLog.put(TokClientCallLog.PROXY_IP, TokProxyUtils.Companion.getInstance().getProxyIp());
            callLog.put(TokClientCallLog.PROXY_ISP_NAME, TokProxyUtils.Companion.getInstance().getIspName());
            callLog.put(TokClientCallLog.PROXY_COUNTRY, TokProxyUtils.Companion.getInstance().getCountry());
            callLog.put(TokClientCallLog.PROXY_CONNECTION_TYPE, TokProxyUtils.Companion.getInstance().getConnectionType());
            callLog.put(TokClientCallLog.CLIENT_TIME, TimeUtils.INSTANCE.getCurrentTime());
            callLog.put(TokClientCallLog.PLATFORM, "ANDROID");
            callLog.put(TokClientCallLog.LANGUAGE, MyUtility.getLanguageCode( MyUtility.getCurrentLanguageId()));

            // The save result is discarded apart from a debug log, so a failed save is not retried
            // or reported.
            callLog.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    Log.debug("","");
                }
            });

        }
    }

    /**
     * Differs from logCall by the extra code and errorMessage fields and by skipping status when
     * it is null.
     */
    public static void logCallWithDetails(String status, String code, String errorMessage, String phoneNumber, String operatorName, String country, ParseObject callDetail, boolean isProxy){
        if (DefaultConfig.CALL_LOG_ENABLED){
            ParseObject callLog = new ParseObject(DatabaseTables.TOK_CLIENT_CALL_LOG);

            if (phoneNumber!=null){
                callLog.put(TokClientCallLog.PHONE_NUMBER, phoneNumber);
            }

            if (operatorName!=null){
                callLog.put(TokClientCallLog.OPERATOR_NAME, operatorName);
            }

            if (country!=null){
                callLog.put(TokClientCallLog.COUNTRY, country);
            }

            if (sessionId!=null){
                callLog.put(TokClientCallLog.SESSION_ID, sessionId);
            }

            if (ParseUser.getCurrentUser()!=null) {
                callLog.put(TokClientCallLog.USER, ParseUser.getCurrentUser());
            }

            callLog.put(TokClientCallLog.OPEN_UDID, MyUtility.getOpenUdid());

            // Same override as in logCall: a non-empty contextObjectId replaces the current user
            // pointer.
            if (CallLogUtils.contextObjectId!=null && !CallLogUtils.contextObjectId.isEmpty()){
                callLog.put(TokClientCallLog.USER, ParseObject.createWithoutData(DatabaseTables.USER, CallLogUtils.contextObjectId));
            }

            if (callDetail!=null){
                callLog.put(TokClientCallLog.CALL_DETAIL, ParseObject.createWithoutData(DatabaseTables.CALL_DETAIL,callDetail.getObjectId()));
            }

            // Unlike logCall, a null status is left out instead of being stored.
            if (status!=null){
                callLog.put(TokClientCallLog.STATUS, status);
            }

            if (code!=null){
                callLog.put(TokClientCallLog.CODE, code);
            }

            if (errorMessage!=null){
                callLog.put(TokClientCallLog.ERROR_MESSAGE, errorMessage);
            }

            callLog.put(TokClientCallLog.IS_PROXY, isProxy);
            callLog.put(TokClientCallLog.PROXY_OPERATOR_NAME, TokProxyUtils.Companion.getInstance().getOperatorName());
            if (!TokProxyUtils.Companion.getInstance().getProxyIp().isEmpty())
                callLog.put(TokClientCallLog.PROXY_IP, TokProxyUtils.Companion.getInstance().getProxyIp());
            callLog.put(TokClientCallLog.PROXY_ISP_NAME, TokProxyUtils.Companion.getInstance().getIspName());
            callLog.put(TokClientCallLog.PROXY_COUNTRY, TokProxyUtils.Companion.getInstance().getCountry());
            callLog.put(TokClientCallLog.PROXY_CONNECTION_TYPE, TokProxyUtils.Companion.getInstance().getConnectionType());
            callLog.put(TokClientCallLog.CLIENT_TIME, TimeUtils.INSTANCE.getCurrentTime());
            callLog.put(TokClientCallLog.PLATFORM, "ANDROID");
            callLog.put(TokClientCallLog.LANGUAGE, MyUtility.getLanguageCode( MyUtility.getCurrentLanguageId()));

            callLog.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    Log.debug("","");
                }
            });
        }
    }
}
