/*
 * Four partner relations, each with a text value, a string resource for its label and a position
 * from 0 to 3 that equals its declaration order.
 */
package com.lanlelor.android.raw;

import com.lanlelor.android.basirly.R;

public enum PartnerRelationStatus {
    /**
     * Values differ from the constant names, so Spouses gives "spouse"; match on getValue, not
     * name().
     */
    Spouses("spouse", R.string.spouses, 0),
    Friends("friends", R.string.friends, 1),
    XSpouses("xSpouse", R.string.x_spouses, 2),
    XFriends("xFriends", R.string.x_friends, 3);

    private String value;
    private int resource;
    private int position;

    PartnerRelationStatus(String value, int resource, int position) {
        this.value = value;
        this.resource = resource;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public String getValue() {
        return value;
    }

    public int getResource() {
        return resource;
    }
}
