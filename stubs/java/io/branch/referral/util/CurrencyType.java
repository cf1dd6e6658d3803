// Stand-in for the Branch SDK's CurrencyType (io.branch.referral.util), written from the app's
// callers.
package io.branch.referral.util;

public enum CurrencyType {
    USD
}
