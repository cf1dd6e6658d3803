/*
 * Reads the user's active subscriptions through a Parse cloud function, and fetches the Parse
 * remote config through a time-based cache. Each is a suspend function, with a callback wrapper
 * that launches it on the main thread. For each Configs entry, the cache keeps two longs in
 * MyUtility's immortal storage: when the last successful fetch happened, and the age limit in
 * force then. isStale compares the clock against these two values, and resetCache zeroes the stamp
 * so the next call fetches. Subscription checks also set MyUtility.isLanguageSwitching and
 * SubscriptionStateUtils.subscription.
 */
package com.lanlelor.android.utils

import com.lanlelor.android.basirly.R
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.debug.DebugUtils
import com.lanlelor.android.raw.database.SubscriptionStoreProduct
import com.lanlelor.android.raw.database.User
import com.lanlelor.android.raw.listeners.QueryListener
import com.parse.ConfigCallback
import com.parse.ParseCloud
import com.parse.ParseConfig
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ParseQueryUtils {

    /**
     * Called only after a successful fetch. The age is saved with the stamp, so isStale judges
     * against the limit in force at fetch time rather than the enum's current value.
     */
    private fun storeTimestamps(stampKey: String, ageKey: String, age: Long) {
        MyUtility.putImmortalLong(stampKey, System.currentTimeMillis())
        MyUtility.putImmortalLong(ageKey, age)
    }

    // Stale unless the last fetch happened within the stored age
    private fun isStale(stampKey: String, ageKey: String): Boolean {
        val ageOfPreviousFetch = MyUtility.getImmortalLong(ageKey)
        val previous = MyUtility.getImmortalLong(stampKey)
        val current = System.currentTimeMillis()
        val ageSinceNow = current - previous
        // Zero or negative elapsed time is also stale, and a stored age of zero gives an empty
        // range, so that is always stale. With a ten-minute age, 300000 ms elapsed is fresh and
        // 600001 is stale. A zeroed stamp makes the elapsed time equal to the current epoch
        // millis, far beyond any age.
        return ageSinceNow !in 1..ageOfPreviousFetch
    }

    suspend fun checkIfUserIsSubscribed(): ApiCallResult<*> {
        // With no logged-in user, no server call is made and the result is a success carrying
        // null.
        if (ParseUser.getCurrentUser() == null) {
            MyUtility.isLanguageSwitching = false
            return ApiCallResult.Success(null)
        }
        return withContext(Dispatchers.IO) {
            val params = HashMap<String, Any>()
            params[User.LANGUAGE] = MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId())
            try {
                val result = ParseCloud.callFunction<List<ParseObject>>("getActiveSubscriptions", params)

                if (result != null) {
                    // Each subscription is stored in turn. On an early return, the stored one is
                    // the first whose product id matches the Android or iOS VIP id, and the
                    // success still carries the whole list.
                    for (subscription in result) {
                        SubscriptionStateUtils.subscription = subscription
                        if (subscription.getString(SubscriptionStoreProduct.PRODUCT_ID) == MyUtility.appContext.getString(R.string.vip_subscription) ||
                            subscription.getString(SubscriptionStoreProduct.PRODUCT_ID) == MyUtility.appContext.getString(R.string.vip_subscription_ios)
                        ) {
                            MyUtility.isLanguageSwitching = true
                            return@withContext ApiCallResult.Success(result)
                        }
                    }
                    SubscriptionStateUtils.subscription = null
                    MyUtility.isLanguageSwitching = false
                    ApiCallResult.Success(result)
                } else {
                    SubscriptionStateUtils.subscription = null
                    MyUtility.isLanguageSwitching = false
                    ApiCallResult.Success(null)
                }
            } catch (e: ParseException) {
                MyUtility.isLanguageSwitching = false
                ApiCallResult.Error(e)
            }
        }
    }

    fun checkSubscription(listener: QueryListener?) {
        // Each call builds its own scope on the main dispatcher, so a non-null listener is called
        // on the main thread.
        CoroutineScope(Dispatchers.Main + Job()).launch {
            when (val result = checkIfUserIsSubscribed()) {
                is ApiCallResult.Success -> listener?.onSuccess(result)
                is ApiCallResult.Error -> listener?.onError(result)
            }
        }
    }

    /**
     * Forgets every fetch stamp (after a login), so the next query of each kind goes to the
     * server; the listener, which may be null, is told when that is done.
     */
    fun resetCache(listener: QueryListener?) {
        for (config in Configs.values()) MyUtility.putImmortalLong(config.getStampKey(), 0L)
        listener?.onSuccess(null)
    }

     fun fetchConfig(listener: ConfigCallback) {
        CoroutineScope(Dispatchers.Main + Job()).launch {
            // The cast holds because getConfig succeeds only with a ParseConfig.
            when (val result = getConfig()) {
                is ApiCallResult.Success -> listener.done(result.result as ParseConfig?, null)
                is ApiCallResult.Error -> {
                    listener.done(null, result.error)
                }
            }
        }
    }

    suspend fun getConfig(): ApiCallResult<*> = withContext(Dispatchers.IO) {
        val config = Configs.CONFIGURATION
        if (isStale(config.getStampKey(), config.getAgeKey())) {
            // A failed fetch stores no stamp, so the next call tries the server again.
            return@withContext try {
                val parseConfig = ParseConfig.get()
                DebugUtils.log("Config Fetched from database")
                storeTimestamps(config.getStampKey(), config.getAgeKey(), config.getAge())
                MyUtility.applyRemoteConfig(parseConfig)
                ApiCallResult.Success(parseConfig)
            } catch (e: ParseException) {
                ApiCallResult.Error(e)
            }
        } else {
            DebugUtils.log("Config Fetched from cache")
            // The config the Parse SDK holds locally is applied, so callers get the same settings
            // on either path.
            MyUtility.applyRemoteConfig(ParseConfig.getCurrentConfig())
            return@withContext ApiCallResult.Success(ParseConfig.getCurrentConfig())
        }
    }

    enum class Configs(private var stampKey: String, private var ageKey: String, private var age: Long) {
        /**
         * The age is ten minutes, which is 600000 ms.
         */
        CONFIGURATION("get-config", "get-config-age", QueryTimeUtils.Builder().setMinutes(10).build().toMillis());

        fun getStampKey(): String {
            return this.stampKey
        }


        fun getAgeKey(): String {
            return this.ageKey
        }


        fun getAge(): Long {
            return this.age
        }


    }


}
