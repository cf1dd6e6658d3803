/*
 * Each filter carries a position. Positions 0 to 2 match dialog rows, and 3 to 5 only continue the
 * sequence.
 */
package com.lanlelor.android.raw;

/**
 * Filters of the professional's request lists; the position is the row of the filter dialog
 * (pending, closed, rejected). The others are not in the dialog.
 */
public enum ProfessionalFilterEnum {
    PENDING(0),
    CLOSED(1),
    REJECTED(2),
    ALL(3),
    PREVIOUS_CLOSED(4),
    PROF_NOTIFICATIONS(5);

    private final int position;

    ProfessionalFilterEnum(int position) {
        this.position = position;
    }

    /**
     * Equals ordinal() here, because the positions follow declaration order.
     */
    public int getPosition() {
        return position;
    }
}
