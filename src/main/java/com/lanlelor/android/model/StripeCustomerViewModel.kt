/*
 * Asks a Parse Cloud function, whose name comes from Constants, whether the user has a Stripe
 * customer, and exposes the outcome through response. Each call produces a fresh
 * HasStripeCustomerV2Response that carries either the error or the returned map and replaces the
 * previous value.
 */
package com.lanlelor.android.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.response.HasStripeCustomerV2Response
import com.lanlelor.android.raw.response.ParseResponse
import com.parse.FunctionCallback
import com.parse.ParseCloud

class StripeCustomerViewModel : ViewModel() {
    private var responses: MutableLiveData<ParseResponse> = MutableLiveData()


    val response: LiveData<ParseResponse>
        get() = responses

    fun checkStripeCustomer() {
        // No parameters are sent; the callback sets only one of parseError or response, so
        // observers can tell success from failure by whether parseError is set.
        ParseCloud.callFunctionInBackground(Constants.getHasStripeCustomerFunction(), HashMap<String, Any>(), FunctionCallback<HashMap<*, *>> { `object`, e ->
            if (e != null) {
                val parseResponse: ParseResponse = HasStripeCustomerV2Response()
                parseResponse.parseError = e
                responses.value = parseResponse
            } else {
                val parseResponse: ParseResponse = HasStripeCustomerV2Response()
                parseResponse.response = `object`
                responses.value = parseResponse
            }
        })
    }
}
