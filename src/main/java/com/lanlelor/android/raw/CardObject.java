/*
 * Holds card fields as public mutable values; the boxed month and year can be null.
 */
package com.lanlelor.android.raw;

/**
 * The card fields entered on the card screen (number as typed).
 */
public class CardObject {
    public String number;
    public Integer month;
    public Integer year;
    public String cvc;
}
