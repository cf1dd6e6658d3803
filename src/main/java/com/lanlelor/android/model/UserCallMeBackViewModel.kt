/*
 * Runs a call-me-back flow against a Parse backend. Each instance method launches a coroutine in
 * viewModelScope, does its cloud call, user save or query on the IO dispatcher, and posts an
 * ApiCallResult Success or Error to the LiveData for that operation. The private suspend helpers
 * turn a ParseException into an Error result, so the public methods only route results and set
 * loadingState to true before the work and false after it. Several operations share the
 * enableResult and loadingState streams, so an observer sees whichever post arrives last. The
 * companion functions start cloud calls on GlobalScope and report nothing back.
 */
package com.lanlelor.android.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.raw.database.CallRequest
import com.lanlelor.android.raw.database.DatabaseTables
import com.lanlelor.android.raw.database.User
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserCallMeBackViewModel : ViewModel() {
    /**
     * Set only by enableCallMeBack. On success it holds the server map with the requested state
     * added under status.
     */
    private val _featureEnableResult = MutableLiveData<ApiCallResult<*>>()
    val featureEnableResult: LiveData<ApiCallResult<*>> get() = _featureEnableResult

    /**
     * Shared by activateAndCreateCallMeRequest and createCallMeRequest. It carries either the
     * first step that failed or the final request result.
     */
    private val _enableResult = MutableLiveData<ApiCallResult<*>>()
    val enableResult: LiveData<ApiCallResult<*>> get() = _enableResult

    /**
     * Filled by changeOnlineStatus, and by enableCallMeBack after the feature toggle succeeds.
     */
    private val _onlineStatusResult = MutableLiveData<ApiCallResult<*>>()
    val onlineStatusResult: LiveData<ApiCallResult<*>> get() = _onlineStatusResult

    private val _requestsResult = MutableLiveData<ApiCallResult<*>>()
    val requestsResult: LiveData<ApiCallResult<*>> get() = _requestsResult

    private val _deleteResult = MutableLiveData<ApiCallResult<*>>()
    val deleteResult: LiveData<ApiCallResult<*>> get() = _deleteResult

    /**
     * Every method that sets this to true posts false again on each path, and loadRequestsList
     * never sets it.
     */
    private val _loadingState = MutableLiveData<Boolean>()
    val loadingState: LiveData<Boolean> get() = _loadingState
    lateinit var currentProfOperation: ParseObject

    /**
     * Calls setUserCallmeActive and writes isActive into the response under status. For example,
     * enableFeature(false) yields a map whose status is false whatever the server returned under
     * that key.
     */
    private suspend fun enableFeature(isActive: Boolean): ApiCallResult<*> {
        return withContext(Dispatchers.IO) {
            try {
                val params: MutableMap<String, Any> = HashMap()
                params["isActive"] = isActive
                val resp =
                    ParseCloud.callFunction<HashMap<String, Any>>("setUserCallmeActive", params)
                resp["status"] = isActive
                return@withContext ApiCallResult.Success(resp)
            } catch (parseException: ParseException) {
                return@withContext ApiCallResult.Error(parseException)
            }
        }
    }

    /**
     * Sends voiceOnly and professionalId to userCreateCallBackRequest and wraps the server map
     * without changing it.
     */
    private suspend fun sendCallMeRequest(
        isVoiceOnly: Boolean,
        professionalId: String
    ): ApiCallResult<*> {
        return withContext(Dispatchers.IO) {
            try {
                val params: MutableMap<String, Any> = HashMap()
                params["voiceOnly"] = isVoiceOnly
                params["professionalId"] = professionalId
                val resp =
                    ParseCloud.callFunction<HashMap<String, Any>>("userCreateCallBackRequest", params)
                return@withContext ApiCallResult.Success(resp)
            } catch (parseException: ParseException) {
                return@withContext ApiCallResult.Error(parseException)
            }
        }
    }

    /**
     * Sets User.IS_ONLINE on the cached current user and saves it. The Success payload is the
     * boolean itself, not a server response.
     */
    private suspend fun setOnlineStatus(isOnline: Boolean): ApiCallResult<*> {
        return withContext(Dispatchers.IO) {
            try {
                ParseUser.getCurrentUser().put(User.IS_ONLINE, isOnline)
                // save blocks the calling thread, which is why the whole helper runs on
                // Dispatchers.IO.
                ParseUser.getCurrentUser().save()
                return@withContext ApiCallResult.Success(isOnline)
            } catch (parseException: ParseException) {
                return@withContext ApiCallResult.Error(parseException)
            }
        }
    }

    // Enables the feature, goes online, refreshes the user and then sends the request
    fun activateAndCreateCallMeRequest(isVoice: Boolean, professionalId: String) {
        viewModelScope.launch {
            _loadingState.postValue(true)
            // If enabling fails, its Error goes to enableResult and the online-status and request
            // steps are skipped.
            val featureResp = enableFeature(true)
            if (featureResp !is ApiCallResult.Success) {
                _enableResult.postValue(featureResp)
            } else {
                // Online status is saved before the user is refreshed, but its result is checked
                // only after the fetch.
                val onlineResp = setOnlineStatus(true)
                try {
                    // The fetch refreshes the current user from the server. If it returns null,
                    // nothing is posted to enableResult and only loading is cleared.
                    if (withContext(Dispatchers.IO) { ParseUser.getCurrentUser().fetch() } != null) {
                        if (onlineResp !is ApiCallResult.Success) {
                            _enableResult.postValue(onlineResp)
                        } else {
                            val ccbRequest = sendCallMeRequest(isVoice, professionalId)
                            _enableResult.postValue(ccbRequest)
                        }
                    }
                } catch (e: ParseException) {
                    // The helpers called inside this try catch their own ParseException, so this
                    // catch handles a failed fetch. It posts an Error with a null cause, so
                    // observers get no exception detail.
                    _enableResult.postValue(ApiCallResult.Error(null))
                }
            }
            // Reached on every branch, including the early failure and the null fetch.
            _loadingState.postValue(false)
        }
    }

    fun changeOnlineStatus(isOnline: Boolean) {
        viewModelScope.launch {
            _loadingState.postValue(true)
            val onlineResp = setOnlineStatus(isOnline)
            _onlineStatusResult.postValue(onlineResp)
            _loadingState.postValue(false)
        }
    }

    /**
     * Skips enabling and going online and sends the request directly.
     */
    fun createCallMeRequest(isVoice: Boolean, professionalId: String) {
        viewModelScope.launch {
            _loadingState.postValue(true)
            val ccbRequest = sendCallMeRequest(isVoice, professionalId)
            // Loading is cleared before the result is posted here, the reverse of the order used
            // by the other methods.
            _loadingState.postValue(false)
            _enableResult.postValue(ccbRequest)
        }
    }

    /**
     * The whole body runs on IO. postValue can be called from a background thread.
     */
    fun deleteRequest(callRequest: ParseObject) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                _loadingState.postValue(true)
                val params: MutableMap<String, Any> = java.util.HashMap()
                // Only the object id is sent, under requestId.
                params["requestId"] = callRequest.objectId
                try {
                    val result =
                        ParseCloud.callFunction<HashMap<String, Any>>("userCancelCallBackRequest", params)
                    // Adds the original request object to the server map so observers can tell
                    // which request was cancelled.
                    result["requestObject"] = callRequest
                    _deleteResult.postValue(ApiCallResult.Success(result))
                } catch (e: ParseException) {
                    _deleteResult.postValue(ApiCallResult.Error(e))
                }
                _loadingState.postValue(false)
            }
        }
    }


    /**
     * Toggles the feature, then sets online status to match. For example, enableCallMeBack(false)
     * posts featureEnableResult, then saves IS_ONLINE as false and posts onlineStatusResult.
     */
    fun enableCallMeBack(isActive: Boolean) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                _loadingState.postValue(true)
                val featureResp = enableFeature(isActive)
                _featureEnableResult.postValue(featureResp)
                if (featureResp is ApiCallResult.Success) {
                    // The background fetch is not awaited, and setOnlineStatus starts right away.
                    ParseUser.getCurrentUser().fetchInBackground<ParseUser>()
                    val onlineResp = setOnlineStatus(isActive)
                    _onlineStatusResult.postValue(onlineResp)
                }
                _loadingState.postValue(false)
            }
        }
    }

    /**
     * Loads every CALL_REQUEST row whose status is PENDING. It does not touch loadingState.
     */
    fun loadRequestsList() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val query = ParseQuery.getQuery<ParseObject>(DatabaseTables.CALL_REQUEST)
                // The include calls make the user and professional pointers come back filled in,
                // not as bare references.
                query.include(CallRequest.USER)
                query.include(CallRequest.PROFESSIONAL)
                query.whereEqualTo(CallRequest.STATUS, "PENDING")
                try {
                    // find blocks, so it runs inside the IO context. An empty match posts Success
                    // with an empty list.
                    val requests = query.find()
                    _requestsResult.postValue(ApiCallResult.Success(requests))
                } catch (e: ParseException) {
                    _requestsResult.postValue(ApiCallResult.Error(e))
                }
            }
        }
    }

    /**
     * These functions take only a request id, so they can be called without a ViewModel instance.
     */
    companion object {

        /**
         * Calls userConsumeCallBackRequest. A ParseException ends the call quietly, and the
         * server's reply is discarded.
         */
        private suspend fun consumeCallMeBackRequest(requestId: String) {
            return withContext(Dispatchers.IO) {
                val params: MutableMap<String, Any> = HashMap()
                params["requestId"] = requestId
                try {
                    ParseCloud.callFunction<Any>("userConsumeCallBackRequest", params)
                } catch (parseException: ParseException) {
                    return@withContext
                }
            }
        }

        /**
         * Same pattern as consumeCallMeBackRequest, but calls userCallBackRequest_error.
         */
        private suspend fun errorCallMeBackRequest(requestId: String) {
            return withContext(Dispatchers.IO) {
                val params: MutableMap<String, Any> = HashMap()
                params["requestId"] = requestId
                try {
                    ParseCloud.callFunction<Any>("userCallBackRequest_error", params)
                } catch (parseException: ParseException) {
                    return@withContext
                }
            }
        }

        /**
         * Same pattern, but calls userRejectIncomingCallRequest.
         */
        private suspend fun rejectCallMeBackRequest(requestId: String) {
            return withContext(Dispatchers.IO) {
                val params: MutableMap<String, Any> = HashMap()
                params["requestId"] = requestId
                try {
                    ParseCloud.callFunction<Any>("userRejectIncomingCallRequest", params)
                } catch (parseException: ParseException) {
                    return@withContext
                }
            }
        }

        /**
         * Same pattern, but calls userCallBackRequest_timeout.
         */
        private suspend fun userTimeoutCallMeBackRequest(requestId: String) {
            return withContext(Dispatchers.IO) {
                val params: MutableMap<String, Any> = HashMap()
                params["requestId"] = requestId
                try {
                    ParseCloud.callFunction<Any>("userCallBackRequest_timeout", params)
                } catch (parseException: ParseException) {
                    return@withContext
                }
            }
        }

        /**
         * GlobalScope is not tied to any ViewModel lifecycle, so the call continues even after
         * screens are cleared. The caller gets no result and no error.
         */
        fun consumeCallRequest(requestId: String) {
            GlobalScope.launch { consumeCallMeBackRequest(requestId) }
        }

        fun errorCallRequest(requestId: String) {
            GlobalScope.launch { errorCallMeBackRequest(requestId) }
        }

        fun rejectCallRequest(requestId: String) {
            GlobalScope.launch { rejectCallMeBackRequest(requestId) }
        }

        fun userTimeoutCallRequest(requestId: String) {
            GlobalScope.launch { userTimeoutCallMeBackRequest(requestId) }
        }
    }
}
