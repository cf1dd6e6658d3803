/*
 * Runs a Stripe PaymentSheet checkout backed by two Parse Cloud functions and reports every
 * outcome through LiveData. fetchStripeIntent calls "createPaymentIntent" and posts the reply to
 * fetchResult. The caller builds a PaymentConfig from that reply and passes it to
 * presentPaymentSheet, which only works after setPaymentSheet has created the sheet. The sheet's
 * outcome comes back through onPaymentSheetResult, paired with the price stored when the sheet was
 * shown. checkForIntentStatus later asks "checkPaymentIntent" for the intent's state and posts it
 * to statusResult, while loading is raised for the span of each server call.
 */
package com.lanlelor.android.model

import android.app.Activity
import android.content.res.ColorStateList
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanlelor.android.basirly.R
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.raw.database.ThreeDSource
import com.lanlelor.android.raw.database.ThreeDSourceDO
import com.lanlelor.android.utils.MyUtility
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.stripe.android.PaymentConfiguration
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class StripeIntentViewModel : ViewModel() {

    private var requestId: UUID? = null
    /**
     * Starts at 0 and is replaced on each presentPaymentSheet call. If the sheet is shown twice
     * before a result arrives, both results carry the later price.
     */
    private var productPrice: Any = 0
    /**
     * Stays null until setPaymentSheet runs. Until then, presentPaymentSheet does nothing.
     */
    private var paymentSheet: PaymentSheet? = null
    private val fetchResult = MutableLiveData<ApiCallResult<*>>()
    private val statusResult = MutableLiveData<ApiCallResult<*>>()
    private val loading = MutableLiveData<Boolean>()
    private val paymentResult: MutableLiveData<PaymentResult> = MutableLiveData()

    fun getProductPrice(): Any {
        return productPrice
    }

    fun getPaymentResult(): LiveData<PaymentResult> {
        return paymentResult
    }

    fun getLoading(): LiveData<Boolean> {
        return loading
    }

    fun getFetchResult(): LiveData<ApiCallResult<*>> {
        return fetchResult
    }

    fun getStatusResult(): LiveData<ApiCallResult<*>> {
        return statusResult
    }

    data class PaymentResult(
        val paymentSheetResult: PaymentSheetResult,
        val amount: Any
    )

    /**
     * PaymentSheet registers for an activity result when it is built, so this must run while the
     * activity is being created and before presentPaymentSheet.
     */
    fun setPaymentSheet(context: FragmentActivity) {

        paymentSheet = PaymentSheet(
            context,
            ::onPaymentSheetResult
        )

    }

    fun presentPaymentSheet(context: FragmentActivity, config: PaymentConfig) {

        PaymentConfiguration.init(
            context,
            "YOUR_STRIPE_PUBLISHABLE_KEY"
        )

        // Stored before presenting so onPaymentSheetResult can attach this price to whatever
        // result the sheet returns.
        productPrice = config.productPrice

        val merchantName: String = context.getString(R.string.drataza)

        val customerConfig = PaymentSheet.CustomerConfiguration(
            config.customerId,
            config.customerSecret
        )

        val checkoutButtonColor = ColorStateList.valueOf(
            ContextCompat.getColor(
                context,
                R.color.edit_profile_save_text_color
            )
        )

        val paymentSheetConfig =
            PaymentSheet.Configuration(merchantName, customerConfig, null, checkoutButtonColor)

        // The safe call skips presenting when setPaymentSheet has not run, and no result or error
        // is posted in that case.
        paymentSheet?.presentWithPaymentIntent(config.intentSecret, paymentSheetConfig)

    }

    @StabilityInferred(parameters = 0)
    data class PaymentConfig(
        val intentSecret: String,
        val customerId: String,
        val customerSecret: String,
        val productPrice: Any
    )

    fun fetchStripeIntent(mContext: Activity, threeDSourceDO: ThreeDSourceDO) {

        /**
         * postValue allows this call from any thread, but values posted before the main thread
         * handles them are merged. A very fast call may therefore show observers only false.
         */
        loading.postValue(true)
        requestId = UUID.randomUUID()


        val params: MutableMap<String, Any?> = HashMap()
        params[ThreeDSource.b] = threeDSourceDO.b
        params[ThreeDSource.a] = threeDSourceDO.a
        params[ThreeDSource.c] = threeDSourceDO.c
        params[ThreeDSource.f] = MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId())
        params[ThreeDSource.g] = MyUtility.getOpenUdid()
        params[ThreeDSource.e] = "ANDROID"
        params[ThreeDSource.d] = mContext.packageName

        /**
         * The blocking ParseCloud.callFunction runs on the IO dispatcher so the main thread is not
         * held during the network call. Clearing the ViewModel cancels the work.
         */
        viewModelScope.launch {
            withContext(Dispatchers.IO) {

                try {
                    // Parse Server Call.
                    val result = ParseCloud.callFunction<HashMap<*, *>>(
                        "createPaymentIntent",
                        params as Map<String?, Any?>
                    )
                    fetchResult.postValue(ApiCallResult.Success(result))
                } catch (error: ParseException) {
                    fetchResult.postValue(ApiCallResult.Error(error))
                }

                // Reached after either branch, so loading is cleared whether the call succeeds or
                // raises a ParseException.
                loading.postValue(false)
            }
        }

    }

    companion object {
        /**
         * Values in milliseconds, suitable as the delay argument of checkForIntentStatus. An
         * initial delay of 0 makes the first check immediate.
         */
        private const val pollInterval = 1000L
        private const val initialDelay = 0L

        @JvmStatic
        fun getPollInterval(): Long = pollInterval

        @JvmStatic
        fun getInitialDelay(): Long = initialDelay
    }


    fun checkForIntentStatus(
        paymentId: String,
        rechargeProductType: String,
        delay: Long,
        sendDelayedLog: Runnable?
    ) {

        loading.postValue(true)

        val params = mapOf(
            "paymentIntentId" to paymentId,
            "rechargeProductType" to rechargeProductType,
        )

        viewModelScope.launch {

            // Suspends without blocking. If the ViewModel is cleared during the wait, neither the
            // log runnable nor the status call runs.
            delay(delay)
            // Runs on viewModelScope's main dispatcher after the wait and before the server is
            // queried.
            sendDelayedLog?.run()

            ParseCloud.callFunctionInBackground<HashMap<*, *>>(
                "checkPaymentIntent",
                params as Map<String, Any>,
                FunctionCallback<HashMap<*, *>> { result, parseException ->

                    loading.postValue(false)

                    // Exactly one of result and parseException is used, so each call posts a
                    // single Success or Error to statusResult.
                    if (parseException != null) {
                        // Set our exception to display any possible errors
                        statusResult.postValue(ApiCallResult.Error(parseException))
                    } else {
                        statusResult.postValue(ApiCallResult.Success(result))
                    }

                }
            )
        }
    }

    /**
     * Posts the provided Stripe PaymentSheetResult to the main thread
     *
     * @param result Stripe PaymentSheetResult from the PaymentSheet call on the parent Activity
     */
    private fun onPaymentSheetResult(result: PaymentSheetResult) {
        // postValue lets this callback post safely from any thread. The amount is whatever
        // productPrice held at the time the result arrived.
        paymentResult.postValue(
            PaymentResult(
                result,
                productPrice
            )
        )
    }

}
