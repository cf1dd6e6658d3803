/*
 * Holds the lower-case status strings of a professional. It has no UNAVAILABLE, unlike
 * ProfessionalStatusEnum.
 */
package com.lanlelor.android.raw;

/**
 * Values of Professional.STATUS (the same as ProfessionalStatusEnum's).
 */
public enum ProfessionalStatus {
    ONLINE("online"),
    OFFLINE("offline"),
    BUSY("busy");

    private final String value;

    ProfessionalStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
