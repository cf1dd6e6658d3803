// Stand-in for the Branch SDK's BranchEvent (io.branch.referral.util), written from the app's
// callers: events are built as in the SDK and logEvent sends them nowhere (no Branch server).
package io.branch.referral.util;

import android.content.Context;

import io.branch.indexing.BranchUniversalObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BranchEvent {
    private final String eventName;
    private final HashMap<String, String> customData = new HashMap<>();
    private final List<BranchUniversalObject> contentItems = new ArrayList<>();
    private CurrencyType currency;
    private double revenue;
    private String description;

    public BranchEvent(String eventName) {
        this.eventName = eventName;
    }

    public BranchEvent(BRANCH_STANDARD_EVENT event) {
        this.eventName = event.getName();
    }

    public BranchEvent addCustomDataProperty(String propertyName, String propertyValue) {
        customData.put(propertyName, propertyValue);
        return this;
    }

    public BranchEvent setCurrency(CurrencyType currency) {
        this.currency = currency;
        return this;
    }

    public BranchEvent setRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public BranchEvent setDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchEvent addContentItems(BranchUniversalObject... contentItems) {
        Collections.addAll(this.contentItems, contentItems);
        return this;
    }

    /**
     * Returns true even with no Branch instance or session; the SDK returns false when it cannot
     * queue the event.
     */
    public boolean logEvent(Context context) {
        return true;
    }
}
