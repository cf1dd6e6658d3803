// Stand-in for Stripe's CardBrand (com.stripe.android.model), written from the app's callers.
package com.stripe.android.model;

public enum CardBrand {
    /**
     * Stripe also knows Discover, JCB, Diners Club and UnionPay.
     */
    AmericanExpress, Visa, MasterCard, Unknown;

    public static CardBrand fromCardNumber(String number) {
        if (number == null || number.isEmpty()) return Unknown;
        if (number.startsWith("34") || number.startsWith("37")) return AmericanExpress;
        if (number.startsWith("4")) return Visa;
        if (number.matches("^(5[1-5]|2[2-7]).*")) return MasterCard;
        return Unknown;
    }
}
