// Stand-in for Stripe's PaymentSheetResult (com.stripe.android.paymentsheet), written from the
// app's callers.
package com.stripe.android.paymentsheet

sealed class PaymentSheetResult {
    object Completed : PaymentSheetResult()
    object Canceled : PaymentSheetResult()
    class Failed(val error: Throwable) : PaymentSheetResult()
}
