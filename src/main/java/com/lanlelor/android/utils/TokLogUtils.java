/*
 * Saves a call log row to the Parse TokClientCallLog table in the background, but only when
 * DefaultConfig.enableTokLog is on. trackCallLog and trackCallLogError fill the same fields:
 * session ids, token, user, professional pointer, message, voice flag, time, platform "ANDROID"
 * and the language code. The error variant also stores an error code and description. A non-empty
 * static userId replaces the current Parse user as the user pointer. Save results are only logged.
 */
package com.lanlelor.android.utils;

import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.TokClientCallLog;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Date;

public class TokLogUtils {
    /**
     * When empty, the logged-in Parse user is used; when set, user_obj points at that User id
     * instead.
     */
    public static String userId = "";
    public static void trackCallLog(String message,String callSessionId ,String tokSessionId, String Token,  ParseObject professionalObj, boolean isVoice){
        ParseObject tokClientCallLogObj = new ParseObject(DatabaseTables.TokClientCallLog);
        if(DefaultConfig.enableTokLog) {
            ParseObject tokClientCallObj = new ParseObject(DatabaseTables.TokClientCallLog);
            // Null ids and a null token are left out of the row instead of being stored.
            if(callSessionId!=null)
                tokClientCallObj.put(TokClientCallLog.callSessionId, callSessionId);
            if(tokSessionId!=null)
                tokClientCallObj.put(TokClientCallLog.tokSessionId, tokSessionId);
            if(Token!=null)
                tokClientCallObj.put(TokClientCallLog.token, Token);
            if(ParseUser.getCurrentUser()!=null)
                tokClientCallObj.put(TokClientCallLog.user_obj, ParseUser.getCurrentUser());
            // Put after the current user, so a non-empty userId wins.
            if (userId != null && !userId.isEmpty())
                tokClientCallObj.put(TokClientCallLog.user_obj, ParseObject.createWithoutData(DatabaseTables.User , userId));
            // Stores a pointer built only from the professional's object id, not the passed
            // object.
            if(professionalObj!=null)
                tokClientCallObj.put(TokClientCallLog.professional_obj, ParseUser.createWithoutData(DatabaseTables.Professional, professionalObj.getObjectId()));
            tokClientCallObj.put(TokClientCallLog.message, message);
            tokClientCallObj.put(TokClientCallLog.isVoice, isVoice);
            tokClientCallObj.put(TokClientCallLog.time, new Date());
            tokClientCallObj.put(TokClientCallLog.platform, "ANDROID");
            tokClientCallObj.put(TokClientCallLog.appLanguage,  MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
            // saveInBackground returns at once; e is null on success, so the log then reads
            // "null".
            tokClientCallObj.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    Log.i("" , "the error is: "+e);
                }
            });
        }
    }
    //to log tok client errors
    public static void trackCallLogError(String message,String errorCode,String errorDescription,String callSessionId ,String tokSessionId, String Token, ParseObject professionalObj, boolean isVoice){
        // Same gating and fields as trackCallLog, plus the two error fields.
        if(DefaultConfig.enableTokLog) {
            ParseObject tokClientCallObj = new ParseObject(DatabaseTables.TokClientCallLog);
            if(callSessionId!=null)
                tokClientCallObj.put(TokClientCallLog.callSessionId, callSessionId);
            if(tokSessionId!=null)
                tokClientCallObj.put(TokClientCallLog.tokSessionId, tokSessionId);
            if(Token!=null)
                tokClientCallObj.put(TokClientCallLog.token, Token);
            if(ParseUser.getCurrentUser()!=null)
                tokClientCallObj.put(TokClientCallLog.user_obj, ParseUser.getCurrentUser());
            if (userId != null && !userId.isEmpty())
                tokClientCallObj.put(TokClientCallLog.user_obj, ParseObject.createWithoutData(DatabaseTables.User , userId));
            if(professionalObj!=null)
                tokClientCallObj.put(TokClientCallLog.professional_obj, ParseUser.createWithoutData(DatabaseTables.Professional, professionalObj.getObjectId()));
            tokClientCallObj.put(TokClientCallLog.message, message);
            // The error code and description are stored as given, with no null check, unlike the
            // ids above.
            tokClientCallObj.put(TokClientCallLog.errorCode, errorCode);
            tokClientCallObj.put(TokClientCallLog.errorDescription, errorDescription);
            tokClientCallObj.put(TokClientCallLog.isVoice, isVoice);
            tokClientCallObj.put(TokClientCallLog.time, new Date());
            tokClientCallObj.put(TokClientCallLog.platform, "ANDROID");
            tokClientCallObj.put(TokClientCallLog.appLanguage,  MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
            tokClientCallObj.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    Log.i("" , "the error is: "+e);
                }
            });
        }
    }
}
