// Stand-in for Stripe's ApiResultCallback (com.stripe.android), written from the app's callers.
package com.stripe.android;

public interface ApiResultCallback<ResultType> {
    void onSuccess(ResultType result);

    void onError(Exception e);
}
