// Stand-in for Stripe's CardUtils (com.stripe.android), written from the app's callers: the card
// brand guessed from the leading digits typed so far.
package com.stripe.android;

import com.stripe.android.model.CardBrand;

public class CardUtils {
    public static CardBrand getPossibleCardBrand(String cardNumber) {
        return CardBrand.fromCardNumber(StripeTextUtils.removeSpacesAndHyphens(cardNumber));
    }
}
