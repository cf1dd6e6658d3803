/*
 * Posts a media upload through the Retrofit service and turns the outcome into an ApiCallResult.
 * The progress-reporting body is sent as the request body, with the request's auth token and epoch
 * sent as headers.
 */
package com.lanlelor.android.repo

import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.service.retrofit.MpRetrofitService
import com.lanlelor.android.service.retrofit.request.FileUploadRequest
import com.lanlelor.android.service.retrofit.request.ProgressRequestBody
import com.lanlelor.android.utils.ClientErrorLogUtils
import org.json.JSONObject

class ContactUsRepository(private val mpRetrofitService: MpRetrofitService) {

    suspend fun uploadMedia(
        fileUploadRequest: FileUploadRequest,
        progressRequestBody: ProgressRequestBody
    ): ApiCallResult<*> {
        val obj = JSONObject()
        obj.put("epoch", fileUploadRequest.epoch)
        obj.put("authToken", fileUploadRequest.authToken)

        // An exception from the call is logged and becomes a null result, so the caller gets an
        // Error instead of a thrown exception.
        val result = try {
            mpRetrofitService.uploadFile(
                progressRequestBody,
                fileUploadRequest.authToken,
                fileUploadRequest.epoch
            )
        } catch (e: Exception) {
            ClientErrorLogUtils.logError(e)
            null
        }

        // A failed call and a non-2xx response both give Error(null). Only a successful response
        // returns its body, which may itself be null.
        return if (result?.isSuccessful == true) {
            ApiCallResult.Success(result.body())
        } else {
            ApiCallResult.Error(null)
        }
    }

}
