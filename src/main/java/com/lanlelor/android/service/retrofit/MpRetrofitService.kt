/*
 * Declares one endpoint. It posts a raw body to the Upload path, with the auth token and epoch
 * sent as headers.
 */
package com.lanlelor.android.service.retrofit

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface MpRetrofitService {

    @POST("Upload")
    suspend fun uploadFile(
        @Body file: RequestBody,
        @Header("authToken") authToken: String,
        @Header("epoch") epoch: Long
    ): Response<String?>
}
