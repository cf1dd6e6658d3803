/*
 * Gives Hilt's singleton component a Retrofit instance and the upload service built from it.
 * provideRetrofit builds an OkHttp client with sixty-second timeouts and body logging. It then
 * points Retrofit at the service URL plus a string-resource suffix and uses Gson for JSON.
 */
package com.lanlelor.android.service.retrofit

import com.lanlelor.android.basirly.R
import com.lanlelor.android.utils.MyUtility
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * This provider is unscoped, so Dagger runs it again for each injection.
     */
    @Provides
    fun provideMpRetrofitService(retrofit: Retrofit): MpRetrofitService =
        retrofit.create(MpRetrofitService::class.java)

    @Provides
    fun provideRetrofit(): Retrofit {
        val httpClient = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
        val logging = HttpLoggingInterceptor()
        // BODY level logs the headers and bodies of every request and response.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        // keep the auth token out of the request logs
        logging.redactHeader("authToken")
        httpClient.addInterceptor(logging)

        // The base URL is the service URL joined to the suffix. Retrofit rejects a base URL that
        // does not end in a slash.
        return Retrofit.Builder()
            .baseUrl(MyUtility.getServiceUrl() + MyUtility.getContext()
                .getString(R.string.mp_api_suffix))
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient.build())
            .build()
    }
}
