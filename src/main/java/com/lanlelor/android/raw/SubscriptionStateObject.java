/*
 * A plain holder of a subscription state and three display strings. It starts as not subscribed,
 * with empty strings rather than null.
 */
package com.lanlelor.android.raw;

/**
 * State of the user's VIP subscription with its dates, as text to show: date (renewal, end),
 * fromDate and toDate (pause).
 */
public class SubscriptionStateObject {

    public enum SubscriptionState {
        NOT_SUBSCRIBED,
        ACTIVE,
        CANCELLED,
        GRACE,
        HOLD,
        PAUSE,
        PAUSE_ACTIVE,
        EXPIRED,
        ACTIVE_GIVE_AWAY,
        IOS
    }

    public SubscriptionState state = SubscriptionState.NOT_SUBSCRIBED;
    /**
     * Empty by default, so the text can be shown or concatenated without a null check.
     */
    public String date = "";
    public String fromDate = "";
    public String toDate = "";
}
