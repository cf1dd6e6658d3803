/*
 * Backs a screen that lists a professional's pending call-me-back requests and acts on them
 * through Parse Cloud functions. Each action starts a coroutine in viewModelScope and switches to
 * the IO dispatcher. It posts true to loadingState, calls a cloud function, posts a Success or
 * Error wrapper to a LiveData, and then posts false. Timeout and trigger outcomes share
 * triggerState and differ only by their enum type, while listing and rejecting each have their own
 * LiveData. The companion keeps the id of the request most recently triggered, shared by every
 * instance.
 */
package com.lanlelor.android.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.database.CallRequest
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.calls.CallMeLogObject
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfCallMeBackViewModel : ViewModel() {
    /**
     * Every caller here passes 0 for time, and parseResult is null only for the INITIAL state that
     * reset sets.
     */
    data class CallMeBackTrigger(val time: Int, val parseResult: ApiCallResult<*>?, val type: CallMeTriggerEnum)

    /**
     * This class only produces TRIGGER, TIME_OUT and INITIAL.
     */
    enum class CallMeTriggerEnum {
        PROGRESS,
        PROGRESS_FINISH,
        TRIGGER,
        TIME_OUT,
        INITIAL
    }
    /**
     * Declared var because reset swaps in new instances.
     */
    private var requestsResult = MutableLiveData<ApiCallResult<*>?>()
    private var rejectResult = MutableLiveData<ApiCallResult<*>?>()
    private var callbackStatus = MutableLiveData<ApiCallResult<*>?>()
    private var triggerState = MutableLiveData<CallMeBackTrigger?>()
    private var loadingState = MutableLiveData<Boolean>()

    /**
     * Assigned only in triggerCallback, and reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callRequestObject : ParseObject
    lateinit var callMeLogObject: CallMeLogObject


    /**
     * Observers attached to the old instances get no later updates, so they must fetch the
     * LiveData again through the getters. Because value is set directly, this must run on the main
     * thread.
     */
    fun reset() {
        triggerState = MutableLiveData()
        triggerState.value = CallMeBackTrigger(0,null, CallMeTriggerEnum.INITIAL)
        loadingState = MutableLiveData()
        callbackStatus = MutableLiveData()
        rejectResult = MutableLiveData()
        requestsResult = MutableLiveData()
    }

    fun getCallbackStatus(): LiveData<ApiCallResult<*>?> {
        return callbackStatus
    }

    fun getRejectResult(): LiveData<ApiCallResult<*>?> {
        return rejectResult
    }

    fun getTriggerState(): LiveData<CallMeBackTrigger?> {
        return triggerState
    }

    fun fetchPendingRequests() {
        Log.d("Prof", "Getting the callme list")

        // The flag is cleared before the request runs, so it stays cleared even when the call
        // fails.
        MyUtility.putPreferenceBoolean(Constants.REFRESH_CALL_ME_TAB, false)

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // postValue is used because this runs on an IO thread, where setting value
                // directly would throw.
                loadingState.postValue(true)
                val params = HashMap<String, Any>()
                try {
                    val result: List<ParseObject> = ParseCloud.callFunction("proListPendingCallRequests", params)
                    requestsResult.postValue(ApiCallResult.Success(result))
                } catch (parseException: ParseException) {
                    requestsResult.postValue(ApiCallResult.Error(parseException))
                }
                // Reached after success or a ParseException; any other exception ends the
                // coroutine before this line, leaving loading true.
                loadingState.postValue(false)
            }
        }
    }

    fun getRequestsResult(): LiveData<ApiCallResult<*>?> {
        return requestsResult
    }

    fun getLoadingState(): LiveData<Boolean> {
        return loadingState
    }

    fun requestTimeout(request: ParseObject) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                loadingState.postValue(true)
                val params = HashMap<String, Any>()
                params["requestId"] = request.objectId
                try {
                    val result = ParseCloud.callFunction<HashMap<String, Any>>("proCallRequestTimeout", params)
                    // The original ParseObject is added to the server's map so observers receive
                    // it together with the result.
                    result["requestObject"] = request
                    // The TIME_OUT type lets triggerState observers tell this result apart from a
                    // trigger result.
                    triggerState.postValue(CallMeBackTrigger(0,ApiCallResult.Success(result), CallMeTriggerEnum.TIME_OUT))
                } catch (parseException: ParseException) {
                    triggerState.postValue(
                        CallMeBackTrigger(0,ApiCallResult.Error(parseException), CallMeTriggerEnum.TIME_OUT)
                    )
                }
                loadingState.postValue(false)
            }
        }
    }

    fun rejectCallRequest(request: ParseObject) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                loadingState.postValue(true)
                val params = HashMap<String, Any>()
                params["requestId"] = request.objectId
                try {
                    val result = ParseCloud.callFunction<HashMap<String, Any>>("proRejectCallRequest", params)
                    // As with timeouts, the request is attached so observers can tell which
                    // request was rejected.
                    result["requestObject"] = request
                    rejectResult.postValue(ApiCallResult.Success(result))
                } catch (parseException: ParseException) {
                    rejectResult.postValue(ApiCallResult.Error(parseException))
                }
                loadingState.postValue(false)
            }
        }
    }

    fun triggerCallback(request: ParseObject) {
        // Recorded before the network call, so the id stays set even if the call fails.
        currentRequestId = request.objectId

        // Built from two related objects, the id and a boolean of the request, before the cloud
        // call is made.
        callMeLogObject = CallMeLogObject(request.getParseObject(CallRequest.a), request.getParseObject(CallRequest.b), request.objectId, request.getBoolean(CallRequest.d))

        callRequestObject = request

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                loadingState.postValue(true)
                val params = HashMap<String, Any>()
                params.put("requestId", request.objectId)
                try {
                    val result = ParseCloud.callFunction<HashMap<String, Any>>("proTriggerCallback", params)
                    result.put("requestObject", request)
                    triggerState.postValue(CallMeBackTrigger(0,ApiCallResult.Success(result), CallMeTriggerEnum.TRIGGER))
                } catch (parseException: ParseException) {
                    triggerState.postValue(
                        CallMeBackTrigger(0,ApiCallResult.Error(parseException), CallMeTriggerEnum.TRIGGER)
                    )
                }
                loadingState.postValue(false)
            }
        }
    }

    /**
     * Companion state is process-wide, so it is shared across instances and survives reset.
     */
    companion object {
        private var currentRequestId: String? = null

        fun getCurrentRequestId(): String? {
            return currentRequestId
        }

        fun setCurrentRequestId(currentRequestId: String?) {
            Companion.currentRequestId = currentRequestId
        }

        /**
         * Same as setCurrentRequestId(null).
         */
        fun clearCurrentRequestId() {
            setCurrentRequestId(null)
        }
    }
}
