/*
 * Saves one record to the Parse client error-log table, holding an error and the app and device
 * context in which it happened. The token, device language and time zone come from
 * secondaryAnalytics when it is set, otherwise from primaryAnalytics, and otherwise are empty
 * strings. logError accepts a ParseException, another Exception, a String or Integer, or a
 * BillingResult; any other object records the context only. Exceptions raised while building or
 * saving the record are caught, so reporting an error never throws to the caller.
 */
package com.lanlelor.android.utils;

import android.os.Build;

import com.android.billingclient.api.BillingResult;
import com.dordanor.classes.Analytics;
import com.lanlelor.android.raw.database.ClientErrorLog;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class ClientErrorLogUtils {

    private static String appIdentifier = "";
    public static Analytics primaryAnalytics;
    public static Analytics secondaryAnalytics;

    /**
     * The secondary analytics instance takes precedence; with neither set the token is "".
     */
    public static String getToken(){
        String token = "";
        if (secondaryAnalytics!=null){
            token = secondaryAnalytics.getToken();
        }else if (primaryAnalytics!=null){
            token = primaryAnalytics.getToken();
        }
        return token;
    }

    public static String getDeviceLanguage(){
        String deviceLanguage = "";
        if (secondaryAnalytics!=null){
            deviceLanguage = secondaryAnalytics.getDeviceLanguage();
        }else if (primaryAnalytics!=null){
            deviceLanguage = primaryAnalytics.getDeviceLanguage();
        }
        return deviceLanguage;
    }

    /**
     * Renders the full stack trace as text, or "" if printing it fails.
     */
    public static String getStackTraceString(Exception ex) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            return sw.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getTimeZone(){
        String timeZone = "";
        if (secondaryAnalytics!=null){
            timeZone = secondaryAnalytics.getTimeZone();
        }else if (primaryAnalytics!=null){
            timeZone = primaryAnalytics.getTimeZone();
        }
        return timeZone;
    }

    /**
     * Builds and saves the record in the background. The user field is set only when a user is
     * logged in.
     */
    public static void logError(final Object exception){
        try {
            ParseObject clientErrorLog = new ParseObject(DatabaseTables.CLIENT_ERROR_LOG);

            if (ParseUser.getCurrentUser()!=null)
                clientErrorLog.put(ClientErrorLog.USER, ParseUser.getCurrentUser());

            clientErrorLog.put(ClientErrorLog.TOKEN, getToken());
            clientErrorLog.put(ClientErrorLog.PLATFORM, "ANDROID");
            clientErrorLog.put(ClientErrorLog.APP_IDENTIFIER, appIdentifier);
            clientErrorLog.put(ClientErrorLog.OS_VERSION, Build.VERSION.RELEASE);
            clientErrorLog.put(ClientErrorLog.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
            clientErrorLog.put(ClientErrorLog.APP_VERSION, MyUtility.getVersionName());
            clientErrorLog.put(ClientErrorLog.DEVICE_LANGUAGE, getDeviceLanguage());
            clientErrorLog.put(ClientErrorLog.TIME_ZONE, getTimeZone());

            if(exception!=null){
                // ParseException is tested before Exception because it is a subclass; in the other
                // order its code would never be recorded.
                if (exception instanceof ParseException){
                    clientErrorLog.put(ClientErrorLog.MESSAGE, ((ParseException) exception).getMessage());
                    clientErrorLog.put(ClientErrorLog.CODE, ((ParseException) exception).getCode());
                    clientErrorLog.put(ClientErrorLog.STACK_TRACE, getStackTraceString((Exception) exception));
                }else if (exception instanceof Exception){
                    clientErrorLog.put(ClientErrorLog.MESSAGE, ((Exception) exception).getMessage());
                    clientErrorLog.put(ClientErrorLog.STACK_TRACE, getStackTraceString((Exception) exception));
                }else if(exception instanceof String || exception instanceof Integer){
                    clientErrorLog.put(ClientErrorLog.MESSAGE, String.valueOf(exception));
                } else if (exception instanceof BillingResult) {
                    clientErrorLog.put(ClientErrorLog.MESSAGE, ((BillingResult) exception).getDebugMessage());
                    clientErrorLog.put(ClientErrorLog.CODE, ((BillingResult) exception).getResponseCode());
                }
            }

            // stack of the caller that reported the error
            clientErrorLog.put(ClientErrorLog.CALL_STACK, getStackTraceString(new Exception()));

            clientErrorLog.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    Log.debug("","");
                }
            });
        }catch (Exception ex){

        }
    }

    /**
     * Used in every record logged afterwards; until this is called the identifier is "".
     */
    public static void setAppIdentifier(String appIdentifier) {
        ClientErrorLogUtils.appIdentifier = appIdentifier;
    }

    /**
     * Used only when secondaryAnalytics is null.
     */
    public static void setPrimaryAnalytics(Analytics primaryAnalytics) {
        ClientErrorLogUtils.primaryAnalytics = primaryAnalytics;
    }
}
