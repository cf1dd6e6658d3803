/*
 * Lists the login methods, each with the provider string sent to Parse and a string resource for
 * its display name. getNameRes and getTitleRes return the same resource id.
 */
package com.lanlelor.android.raw;

import com.lanlelor.android.basirly.R;

/**
 * Ways to log in. The value is the Parse auth provider name (and the User.LOGIN_PROVIDER value).
 */
public enum ParseLoginProvider {
    Email("email", R.string.login_provider_email),
    Phone("phone", R.string.login_provider_phone),
    Google("google", R.string.login_provider_google),
    Apple("apple", R.string.login_provider_apple);

    private final String value;
    /**
     * A resource id, not text; resolve it through a Context to get the label.
     */
    private final int nameRes;

    ParseLoginProvider(String value, int nameRes) {
        this.value = value;
        this.nameRes = nameRes;
    }

    /** Display name of the provider ("Google", ...). */
    public int getNameRes() {
        return nameRes;
    }

    /** Same as getNameRes. */
    public int getTitleRes() {
        return nameRes;
    }

    public String getValue() {
        return value;
    }
}
