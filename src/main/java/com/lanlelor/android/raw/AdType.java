/*
 * Two ad kinds, interstitial and rewarded, with no attached data.
 */
package com.lanlelor.android.raw;

public enum AdType {
    INTERSTITIAL,
    REWARDED
}
