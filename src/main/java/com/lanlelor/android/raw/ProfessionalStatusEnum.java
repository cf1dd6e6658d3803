/*
 * Pairs each availability status with its server string and dialog row. fromValue turns a stored
 * string back into a constant.
 */
package com.lanlelor.android.raw;

/**
 * Availability of a professional: the server value and the row of the status dialog.
 */
public enum ProfessionalStatusEnum {
    ONLINE("online", 0),
    OFFLINE("offline", 1),
    UNAVAILABLE("unavailable", 2),
    /**
     * Position equals ordinal for every constant, BUSY included.
     */
    BUSY("busy", 3);

    private final String value;
    private final int position;

    ProfessionalStatusEnum(String value, int position) {
        this.value = value;
        this.position = position;
    }

    public String getValue() {
        return value;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The status with this value; ONLINE for null or an unknown value.
     */
    public static ProfessionalStatusEnum fromValue(String value) {
        for (ProfessionalStatusEnum status : values()) {
            // The match is case-sensitive, so "Online" does not match and falls through to ONLINE.
            // Calling equals on the constant's value lets a null argument simply fail to match.
            if (status.value.equals(value))
                return status;
        }
        // The result for null, empty or unknown strings, so callers never get null.
        return ONLINE;
    }
}
