/*
 * Reports a signup campaign's registration with the Parse cloud backend through an observable
 * status, and looks up which auth providers an email already has. beginSignupCampaign is the entry
 * point: without campaign data it posts FINISHED at once; otherwise it posts IN_PROGRESS and
 * starts a coroutine that waits, calls the signup-campaign cloud function and, for REGULAR
 * campaigns, also the general campaign function. The stored campaign is cleared only after a cloud
 * call returns without error. FINISHED is posted when the timed block ends by completing, by a
 * caught exception or by timeout.
 */
package com.lanlelor.android.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.raw.FlowStatus
import com.lanlelor.android.raw.ParseLoginProvider
import com.lanlelor.android.raw.database.Installation
import com.lanlelor.android.utils.BranchCampaignUtils
import com.lanlelor.android.utils.Log
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseInstallation

import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONException
import org.json.JSONObject

class SignupViewModel : ViewModel() {

    /**
     * Starts as IDLE so that observers have a state before beginSignupCampaign is called.
     */
    private val statusData = MutableLiveData<FlowStatus>().also {
        it.value = FlowStatus.IDLE
    }
    val status = statusData as LiveData<FlowStatus>
    /**
     * Holds the coroutine launched by registerSignupCampaign and stays null until then; only this
     * class can replace it.
     */
    var campaignJob: Job? = null
        private set

    /**
     * Runs only from registerSignupCampaign's IO block. A missing JSON key stops the filling of
     * later keys, so the call still goes out with the keys set so far. For example, a missing
     * "channel" sends every key except channel.
     */
    private suspend fun registerCampaignForUser(
        deviceIdentifier: String,
        branchData: JSONObject,
    ) {
        val params: MutableMap<String, Any> = HashMap()
        try {
            params["installationId"] =
                ParseInstallation.getCurrentInstallation().getString(Installation.INSTALLATION_ID)
            params["deviceIdentifier"] = deviceIdentifier
            params["branchData"] = branchData.toString()
            params["campaignId"] = branchData.getString("campaignId")
            params["campaignType"] = branchData.getString("campaignType")
            params["channel"] = branchData.getString("channel")
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
        try {
            ParseCloud.callFunction<Any>("registerCampaignForUser", params)
            // Runs only when the cloud call did not throw, so a failed registration keeps the
            // saved campaign.
            BranchCampaignUtils.saveCampaign(null)
        } catch (ex: ParseException) {
            // a failed registration is ignored
        }
    }

    /**
     * Makes the cloud call on the caller's thread and wraps the outcome. Every ParseException
     * becomes Error. OBJECT_NOT_FOUND and REQUEST_LIMIT_EXCEEDED only add log lines, so callers
     * must read the code from the exception.
     */
    fun fetchAuthProviders(
        email: String,
        loginProvider: ParseLoginProvider,
        accountId: String,
    ): ApiCallResult<List<Any>> {

        val params: MutableMap<String, Any> = HashMap()
        params["email"] = email.lowercase(Locale("EN")).trim()
        // An account id is sent only for Google or Apple; other providers send just the email.
        when (loginProvider) {
            ParseLoginProvider.Google -> { params["googleAccountId"] = accountId }
            ParseLoginProvider.Apple -> { params["appleAccountId"] = accountId }
            else -> {}
        }
        return try {
            val output = ParseCloud.callFunction<List<Any>>("getUserAuthProviders", params)
            Log.d("signup", "the result is $output")

            ApiCallResult.Success(output)

        } catch (ex: ParseException) {
            if (ex.code == ParseException.OBJECT_NOT_FOUND) {
                Log.d(
                    "",
                    "this user is not found, so you continue the singup process"
                )
            } else if (ex.code == ParseException.REQUEST_LIMIT_EXCEEDED) {
                Log.d(
                    "",
                    "you have reached the limit, try after a while, stop the signup/login process"
                )
            }
            Log.d("signup", "the result is ${ex.message} and error code ${ex.code} ")
            ApiCallResult.Error(ex)
        }
    }



    fun registerSignupCampaign(
        deviceIdentifier: String, branchData: JSONObject,
    ) {
        this.campaignJob = viewModelScope.launch(Dispatchers.Main) {
            // The 23000 ms limit includes the 3000 ms delay, which leaves about 20 s for the cloud
            // calls. On timeout the block yields null and execution still reaches the FINISHED
            // post.
            withTimeoutOrNull(23000) {
                withContext(Dispatchers.IO) {
                    delay(3000)
                    val params: MutableMap<String, Any> = HashMap()
                    try {
                        params["installationId"] =
                            ParseInstallation.getCurrentInstallation().getString(Installation.INSTALLATION_ID)
                        params["deviceIdentifier"] = deviceIdentifier
                        params["branchData"] = branchData.toString()
                        params["campaignId"] = branchData.getString("campaignId")
                        params["campaignType"] = branchData.getString("campaignType")
                        params["channel"] = branchData.getString("channel")
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                    try {
                        ParseCloud.callFunction<Any>("registerSignupCampaignForUser", params)
                        // A missing campaignType throws a JSONException that is caught below, so
                        // in that case neither the second registration nor the clearing happens.
                        if (branchData.getString("campaignType") == "REGULAR") {
                            registerCampaignForUser(
                                deviceIdentifier,
                                branchData
                            )
                        } else {
                            BranchCampaignUtils.saveCampaign(null)
                        }
                    } catch (ex: ParseException) {
                    } catch (ex: JSONException) {
                    }
                }
            }
            statusData.postValue(FlowStatus.FINISHED)
        }
    }

    /**
     * A null branchData means there is no campaign, so the flow is finished without any network
     * call.
     */
    fun beginSignupCampaign(deviceIdentifier: String, branchData: JSONObject?) {
        if (branchData != null) {
            statusData.postValue(FlowStatus.IN_PROGRESS)
            registerSignupCampaign(
                deviceIdentifier,
                branchData
            )
        } else {
            statusData.postValue(FlowStatus.FINISHED)
        }
    }
}
