/*
 * Builds one call-log record from the given call details, device ID, network info, timestamp and
 * language, and saves it to the Parse server in the background when call logging is enabled.
 * `sendUserCallLog` only reorders its arguments into `sendCallLog`. `TokProxyUtils.instance` must
 * be set before either is called, since it is dereferenced with `!!`.
 */
package com.lanlelor.android.utils

import android.content.Context
import com.lanlelor.android.raw.database.CallRequestClientLog
import com.lanlelor.android.raw.database.DatabaseTables
import com.lanlelor.android.raw.database.DefaultConfig
import com.lanlelor.android.utils.calls.CallMeLogObject
import com.lanlelor.android.utils.calls.TokProxyUtils
import com.parse.ParseException
import com.parse.ParseObject

object CallMeLogUtils {
    /**
     * Saves a call log entry to the server in the background
     */
    fun sendCallLog(
        message: String,
        callSessionId: String? = null,
        callMeLogObject: CallMeLogObject,
        errorMessage: String? = null,
        errorCode: String? = null,
        context: Context? = null
    ) {
        // When logging is disabled, nothing is built or sent.
        if (DefaultConfig.isCallLogEnabled) {
            val newLog = ParseObject(DatabaseTables.CALL_REQUEST_CLIENT_LOG)
            if (callSessionId != null)
                newLog.put(CallRequestClientLog.CALL_SESSION_ID, callSessionId)
            // Only a pointer to the user, made from its objectId, is stored, not a copy of the
            // user's data.
            callMeLogObject.userObject?.let {
                newLog.put(
                    CallRequestClientLog.USER,
                    ParseObject.createWithoutData(DatabaseTables.USER, it.objectId)
                )
            }

            // If `getOpenUdid()` returns null and a context was given, the ID stored in the
            // "openudid" shared preference is used instead.
            MyUtility.getOpenUdid()?.let {
                newLog.put(CallRequestClientLog.OPEN_UDID, it)
            } ?: run {
                context?.let {
                    it.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE)?.apply {
                        getString("openudid", "")?.let {
                            newLog.put(CallRequestClientLog.OPEN_UDID, it)
                        }
                    }
                }
            }
            callMeLogObject.requestId?.let {
                newLog.put(
                    CallRequestClientLog.CALL,
                    ParseObject.createWithoutData(DatabaseTables.CALL, it)
                )
            }

            errorMessage?.let {
                newLog.put(CallRequestClientLog.ERROR_MESSAGE, it)
            }

            errorCode?.let {
                newLog.put(CallRequestClientLog.ERROR_CODE, it)
            }

            // The professional's objectId is stored in the extra-info column.
            callMeLogObject.professionalObject?.objectId?.let {
                newLog.put(CallRequestClientLog.EXTRA_INFO, it)
            }


            newLog.put(CallRequestClientLog.MESSAGE, message)
            // A `false` isVoice is always recorded as "video".
            newLog.put(CallRequestClientLog.LOG_TYPE, if (callMeLogObject.isVoice) "voice" else "video")
            newLog.put(CallRequestClientLog.OPERATOR_NAME, TokProxyUtils.instance!!.operatorName)

            // The proxy IP column is set only when an IP is known.
            if (TokProxyUtils.instance!!.proxyIp.isNotEmpty()) {
                newLog.put(CallRequestClientLog.PROXY_IP, TokProxyUtils.instance!!.proxyIp)
            }
            newLog.put(CallRequestClientLog.ISP_NAME, TokProxyUtils.instance!!.ispName)
            newLog.put(CallRequestClientLog.COUNTRY, TokProxyUtils.instance!!.country)
            newLog.put(CallRequestClientLog.CONNECTION_TYPE, TokProxyUtils.instance!!.getConnectionType())
            newLog.put(CallRequestClientLog.TIMESTAMP, TimeUtils.nstTimestamp)
            newLog.put(CallRequestClientLog.OS_TYPE, "ANDROID")

            newLog.put(
                CallRequestClientLog.LANGUAGE_CODE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId())
            )
            Log.debug("Log", "The log is sent")
            // The save runs asynchronously, so this method returns before the upload finishes.
            newLog.saveInBackground {
                logSaveError(it)
            }
        }
    }


    /**
     * Success passes null here, so the log then reads "The error is null".
     */
    private fun logSaveError(e: ParseException?) {
        Log.debug("Log", "The error is ${e?.code}")
    }

    /**
     * Same result as `sendCallLog`, but every argument must be passed explicitly.
     */
    fun sendUserCallLog(
        userLogObject: CallMeLogObject,
        message: String,
        callSessionId: String?,
        errorMessage: String?,
        errorCode: String?,
        context: Context?
    ) {
        sendCallLog(message, callSessionId, userLogObject, errorMessage, errorCode, context)
    }

}
