// Stand-in for the Branch SDK's BranchContentSchema (io.branch.referral.util), written from the
// app's callers.
package io.branch.referral.util;

public enum BranchContentSchema {
    COMMERCE_PRODUCT
}
