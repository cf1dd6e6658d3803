// Stand-in for the Branch SDK's BRANCH_STANDARD_EVENT (io.branch.referral.util), written from the
// app's callers.
package io.branch.referral.util;

public enum BRANCH_STANDARD_EVENT {
    PURCHASE("PURCHASE");

    private final String name;

    BRANCH_STANDARD_EVENT(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
