/*
 * Each constant's value is the same text as its name, so getValue equals name() for both.
 */
package com.lanlelor.android.raw;

/**
 * How a purchase was paid, written with its receipt and logs.
 */
public enum RegisterReceiptEnum {
    CreditCard("CreditCard"),
    Subscription("Subscription");

    private final String value;

    RegisterReceiptEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
