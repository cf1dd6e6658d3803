// Stand-in for Stripe's StripeTextUtils (com.stripe.android), written from the app's callers.
package com.stripe.android;

public class StripeTextUtils {
    public static String removeSpacesAndHyphens(String cardNumberWithSpaces) {
        return cardNumberWithSpaces == null ? null : cardNumberWithSpaces.replaceAll("\\s|-", "");
    }
}
