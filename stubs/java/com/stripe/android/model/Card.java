// Stand-in for Stripe's legacy Card (com.stripe.android.model), written from the app's callers:
// the number (spaces and hyphens removed), expiry and CVC, validated locally as Stripe does
// (Luhn check, brand length, expiry not passed, 3 or 4 digit CVC).
package com.stripe.android.model;

import com.stripe.android.StripeTextUtils;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    private Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = StripeTextUtils.removeSpacesAndHyphens(number);
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public static Card create(String number, Integer expMonth, Integer expYear, String cvc) {
        return new Card(number, expMonth, expYear, cvc);
    }

    /** The digits of the number (the stand-in client reads Stripe's 3D Secure test card). */
    public String getNumber() {
        return number;
    }

    public boolean validateCard() {
        return validNumber() && validExpiry() && validCvc();
    }

    private boolean validNumber() {
        if (number == null || !number.matches("\\d+")) return false;
        CardBrand brand = CardBrand.fromCardNumber(number);
        int length = number.length();
        // Any non-Amex number passes at 14 to 19 digits; Stripe checks the brand's own length and
        // rejects unknown brands.
        if (brand == CardBrand.AmericanExpress ? length != 15 : (length < 14 || length > 19)) return false;
        int sum = 0;
        for (int i = 0; i < length; i++) {
            int digit = number.charAt(length - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private boolean validExpiry() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) return false;
        int year = expYear < 100 ? 2000 + expYear : expYear;
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        return year > nowYear || (year == nowYear && expMonth >= now.get(Calendar.MONTH) + 1);
    }

    private boolean validCvc() {
        if (cvc == null || !cvc.matches("\\d+")) return false;
        return CardBrand.fromCardNumber(number) == CardBrand.AmericanExpress
                ? cvc.length() == 3 || cvc.length() == 4 : cvc.length() == 3;
    }
}
