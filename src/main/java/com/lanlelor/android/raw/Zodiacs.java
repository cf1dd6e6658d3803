/*
 * Stores a sign with its end day as one int, so dates compare by month and then day: 820 is less
 * than 1005.
 */
package com.lanlelor.android.raw;

/**
 * A zodiac sign and the last day it covers, as month * 100 + day (e.g. 119 for January 19).
 */
public class Zodiacs {
    public String name;
    public int endDate;

    public Zodiacs(String name, int endDate) {
        this.name = name;
        this.endDate = endDate;
    }
}
