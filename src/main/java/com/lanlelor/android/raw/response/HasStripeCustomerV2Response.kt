/*
 * A response type for a Stripe customer query, holding an optional list.
 */
package com.lanlelor.android.raw.response

data class HasStripeCustomerV2Response(private val customerObject: List<*>? = null) :
    ParseResponse()
