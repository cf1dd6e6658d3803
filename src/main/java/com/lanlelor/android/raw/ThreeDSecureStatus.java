/*
 * Six statuses, each mapped to lowercase text; getValue returns that text, so Chargeable gives
 * "chargeable".
 */
package com.lanlelor.android.raw;

public enum ThreeDSecureStatus {
    Pending("pending"),
    Chargeable("chargeable"),
    Failed("failed"),
    Canceled("canceled"),
    Consumed("consumed"),
    Unknown("unknown");

    private String value;

    ThreeDSecureStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
