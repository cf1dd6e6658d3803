/*
 * Lists signup, login and checkout steps; since the reported name is the constant's own, renaming
 * a constant renames its event.
 */
package com.lanlelor.android.raw;

/**
 * Signup funnel events sent to analytics; the event name is the constant's name.
 */
public enum AppSignupEvents {
    MobileSignupAttempt,
    EmailSignupAttempt,
    GoogleLoginAttempt,
    AppleLoginAttempt,
    Signup,
    EmailSignupProfileComplete,
    EmailVerified,
    MobileVerified,
    Login,
    ContactUs,
    BeginCheckoutIAP,
    BeginCheckoutMoney;

    public String getEventName() {
        return name();
    }
}
