/*
 * Keeps proxy details (IP, country, ISP name) in app preferences, fills them from a server
 * response, and exposes the device's connection type and network operator name. requestProxyInfo
 * sends a request whose callback lands in handleProxyResponse. handleProxyResponse is the only
 * writer of the three preference-backed properties, since their setters are private. One shared
 * instance is created on demand through ensureInstance.
 */
package com.lanlelor.android.utils.calls

import android.content.Context
import android.telephony.TelephonyManager
import com.dordanor.management.Connectivity
import com.lanlelor.android.debug.DebugUtils
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.database.User
import com.lanlelor.android.service.ResponseData
import com.lanlelor.android.service.ServiceManager
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.MyUtility
import com.parse.ParseUser
import org.json.JSONObject

class TokProxyUtils {
    var country: String
        get() = MyUtility.getPreferenceString(Constants.PREF_PROXY_COUNTRY)
        /**
         * Updates the proxy info
         */
        private set(country) {
            MyUtility.putPreferenceString(Constants.PREF_PROXY_COUNTRY, country)
        }
    var proxyIp: String
        get() = if (ParseUser.getCurrentUser() != null) {
            val userProxyIp = ParseUser.getCurrentUser().getString(User.PROXY_IP)
            if (userProxyIp == null || userProxyIp.isEmpty()) {
                MyUtility.getPreferenceString(Constants.PREF_PROXY_IP)
            } else userProxyIp
        } else MyUtility.getPreferenceString(Constants.PREF_PROXY_IP)
        /**
         * Updates the proxy info
         */
        private set(proxyId) {
            MyUtility.putPreferenceString(Constants.PREF_PROXY_IP, proxyId)
        }
    var ispName: String
        get() = MyUtility.getPreferenceString(Constants.PREF_PROXY_ISP)
        /**
         * Updates the proxy info
         */
        private set(value) {
            MyUtility.putPreferenceString(Constants.PREF_PROXY_ISP, value)
        }

    fun getConnectionType(): String {
        return Connectivity.getConnection(MyUtility.getContext())
    }

    val operatorName: String
        get() {
            val tMgr = (MyUtility.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
            // An empty operator name, as with no SIM present, is replaced by a fixed placeholder
            // text.
            return tMgr.networkOperatorName.let { operation ->
                if (operation == "") {
                    "No simcard available"
                } else operation
            }

        }

    /**
     * Retrieves the proxy By request
     */
    fun requestProxyInfo() {
        val thisClass = this
        // The callback passes the raw result array into handleProxyResponse on this same instance.
        ServiceManager(false).sendRequest { results: Array<Any> ->
            thisClass.handleProxyResponse(results)
        }
    }

    /**
     * Handle the response of service call
     */
    private fun handleProxyResponse(results: Array<Any>) {
        // Check for error on response
        if (results[0] is ResponseData) {
            // Only a ResponseData in the first slot is handled; any other result, or a status
            // other than 200, leaves the stored proxy values untouched.
            val data = results[0] as ResponseData
            if (data.statusCode == 200) {
                // Update flag K
                MyUtility.setPrimaryOption(false)

                // Handle the service response
                val returnContent = data.content
                if (returnContent != null && returnContent.isNotEmpty()) {
                    val json = JSONObject(returnContent)
                    DebugUtils.logResponse(returnContent)
                    // getString throws JSONException when the key is absent and returns the text
                    // "null" for a JSON null, hence the second check.
                    val error = json.getString("error")
                    if (error.isEmpty() || json.getString("error") == "null") {
                        Log.debug("the data is", "the data is $returnContent")
                        // All three values are stored only on a response whose error is empty or
                        // "null"; the method then returns.
                        proxyIp = json.getString("proxy")
                        country = json.getString("country")
                        ispName = json.getString("ISPName")
                        return
                    }
                }
                // Reached on status 200 with empty content or a non-empty error: the proxy IP is
                // cleared while country and ISP keep their old values.
                proxyIp = ""
            }
        }
    }

    companion object {
        /**
         * Stays null until ensureInstance runs; only the companion can assign it.
         */
        var instance: TokProxyUtils? = null
            private set

        fun ensureInstance() {
            // The unlocked test skips locking once the instance exists; the locked test stops two
            // threads from both constructing one.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = TokProxyUtils()
                    }
                }
            }
        }
    }
}
