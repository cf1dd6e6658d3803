// Stand-in for Stripe's PaymentSheet (com.stripe.android.paymentsheet), written from the app's
// callers (StripeIntentViewModel, Splash). Payments are a service that is not reachable here: a
// presented sheet ends Canceled, unless a test's own call to PaymentSheet.setTestResult(...) sets
// the answer (Completed, or Failed with an error). The result is posted on the main Looper.
package com.stripe.android.paymentsheet

import android.content.Context
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity

fun interface PaymentSheetResultCallback {
    fun onPaymentSheetResult(paymentSheetResult: PaymentSheetResult)
}

class PaymentSheet(
    private val activity: FragmentActivity,
    private val callback: PaymentSheetResultCallback
) {

    class CustomerConfiguration(val id: String, val ephemeralKeySecret: String)

    class Configuration(
        val merchantDisplayName: String,
        val customer: CustomerConfiguration? = null,
        val googlePay: Any? = null,
        val primaryButtonColor: ColorStateList? = null
    )

    fun presentWithPaymentIntent(paymentIntentClientSecret: String, configuration: Configuration?) {
        /**
         * No sheet is shown and the secret and configuration are ignored; Stripe's sheet shows its
         * UI and reports what the user does.
         */
        val result = testResult ?: PaymentSheetResult.Canceled
        Handler(Looper.getMainLooper()).post { callback.onPaymentSheetResult(result) }
    }

    companion object {
        private var testResult: PaymentSheetResult? = null

        /** Test hook: the answer of the next sheets; null (the default) cancels them. */
        @JvmStatic
        fun setTestResult(result: PaymentSheetResult?) {
            testResult = result
        }

        /** Forgets the customer saved on this device; the stand-in saves none. */
        fun resetCustomer(context: Context) {
        }
    }
}
