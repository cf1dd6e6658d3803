/*
 * Runs the startup checks for the app: a blacklist lookup for this device, the remote config, the
 * subscription check and a refresh of the signed-in user. All four start together in
 * viewModelScope, and their results are gathered into one map that observers of results receive
 * once the slowest has finished. The blacklist check also sets the shared
 * MyUtility.isBlackListedDevice flag as a side effect.
 */
package com.lanlelor.android.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.raw.database.DatabaseTables
import com.lanlelor.android.raw.database.User
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.ParseQueryUtils
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashViewModel : ViewModel() {
    /**
     * Holds one map per fetchSplashCalls run, keyed by DatabaseTables.BLACK_LISTED_DEVICES,
     * "ParseConfig", "getActiveSubscriptions" and DatabaseTables.USER.
     */
    private val splashResults: MutableLiveData<Map<String, ApiCallResult<*>>> = MutableLiveData()

    val results: LiveData<Map<String, ApiCallResult<*>>>
        get() = splashResults

    fun fetchSplashCalls(deviceIdentifier: String) {
        viewModelScope.launch {
            // All four async blocks start before any await, so the calls overlap; the awaits below
            // only fix the order of reading, not when each call starts.
            val checkForBlackListedDevicesDef = async { checkForBlackListedDevices(deviceIdentifier) }
            val getConfigDef = async { ParseQueryUtils.getConfig() }
            val getActiveSubscriptionsDef = async { ParseQueryUtils.checkIfUserIsSubscribed() }
            val getUserDef = async { fetchUser() }
            val blackListedDeviceResponse = checkForBlackListedDevicesDef.await()
            val userSubscriptionResponse = getActiveSubscriptionsDef.await()
            val configModelHelpResponse = getConfigDef.await()
            val userResponse = getUserDef.await()
            val splashApisResult = HashMap<String, ApiCallResult<*>>()
            splashApisResult[DatabaseTables.BLACK_LISTED_DEVICES] = blackListedDeviceResponse
            splashApisResult["ParseConfig"] = configModelHelpResponse
            splashApisResult["getActiveSubscriptions"] = userSubscriptionResponse
            splashApisResult[DatabaseTables.USER] = userResponse
            // The map is published once, so observers see nothing until every call has returned.
            splashResults.postValue(splashApisResult)
        }
    }

    /**
     * Finds the rows in the blacklist table whose device identifier matches; it runs on IO because
     * query.find() blocks.
     */
    private suspend fun checkForBlackListedDevices(deviceIdentifier: String): ApiCallResult<*> {
        return withContext(Dispatchers.IO) {
            val query = ParseQuery.getQuery<ParseObject>(DatabaseTables.BLACK_LISTED_DEVICES)
            query.whereEqualTo(User.DEVICE_IDENTIFIER, deviceIdentifier)
            try {
                val resultAllColumns = query.find()
                if (resultAllColumns != null) {
                    // Any matching row marks the device as blacklisted, e.g. one row gives true
                    // and an empty list gives false; the Success still carries the list.
                    MyUtility.isBlackListedDevice = resultAllColumns.size > 0
                    ApiCallResult.Success(resultAllColumns)
                } else {
                    MyUtility.isBlackListedDevice = false
                    ApiCallResult.Error(null)
                }
            } catch (e: ParseException) {
                // A failed query is treated as not blacklisted and returns an error with no
                // exception attached.
                Log.debug("Splash", "the response of blacklisted is $e")
                MyUtility.isBlackListedDevice = false
                ApiCallResult.Error(null)
            }
        }
    }

    /**
     * Always ends with a Success wrapping whatever getCurrentUser returns after the optional
     * refresh; this is null when nobody is signed in.
     */
    private suspend fun fetchUser(): ApiCallResult.Success<ParseUser> {
        return withContext(Dispatchers.IO) {
            if (ParseUser.getCurrentUser() != null) {
                // Refreshes the current user; the wrapped results are not used
                try {
                    ApiCallResult.Success(ParseUser.getCurrentUser().fetch())
                } catch (e: ParseException) {
                    ApiCallResult.Error(e)
                }
            }
            ApiCallResult.Success(ParseUser.getCurrentUser())
        }
    }

    companion object
}
