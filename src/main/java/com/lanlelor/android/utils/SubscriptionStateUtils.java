/*
 * fetchSubscriptionState shows the optional loader, calls the cloud function with the current
 * language code, and hides the loader when the answer arrives. On success it scans the rows and
 * stores the first VIP row in the static subscription field. It then hands the listener the state
 * that toState builds from that row. On error the field keeps its previous row.
 */
package com.lanlelor.android.utils;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.raw.SubscriptionStateObject;
import com.lanlelor.android.raw.database.SubscriptionStoreProduct;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.raw.listeners.SubscriptionStateListener;
import com.lanlelor.android.widgets.Loader;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The state of the user's VIP subscription, read from the cloud function getActiveSubscriptions:
 * the VIP row (Android or iOS product id) gives the state (its "state" field, an enum name, ACTIVE
 * when absent) and the dates to show ("expiryDate", "pauseFrom", "pauseTo").
 */
public class SubscriptionStateUtils {

    /** The VIP subscription row of the last check, or null. */
    public static ParseObject subscription;

    private final Loader loader;

    public SubscriptionStateUtils(Loader loader) {
        this.loader = loader;
    }

    public void fetchSubscriptionState(final SubscriptionStateListener listener) {
        if (loader != null) loader.show();
        HashMap<String, Object> params = new HashMap<>();
        params.put(User.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        ParseCloud.callFunctionInBackground("getActiveSubscriptions", params, (List<ParseObject> result, ParseException e) -> {
            if (loader != null) loader.hide();
            // Errors are logged and passed on, and the listener gets no state.
            if (e != null) {
                ClientErrorLogUtils.logError(e);
                if (listener != null) listener.onError(e);
                return;
            }
            // Cleared before the scan, so a null result or one without a VIP row reports
            // NOT_SUBSCRIBED instead of the previous row.
            subscription = null;
            if (result != null) {
                for (ParseObject row : result) {
                    String productId = row.getString(SubscriptionStoreProduct.PRODUCT_ID);
                    // Either platform's product id counts. The first matching row is used and
                    // later ones are ignored.
                    if (MyUtility.appContext.getString(R.string.vip_subscription).equals(productId)
                            || MyUtility.appContext.getString(R.string.vip_subscription_ios).equals(productId)) {
                        subscription = row;
                        break;
                    }
                }
            }
            if (listener != null) listener.onStateReceived(toState(subscription));
        });
    }

    private static SubscriptionStateObject toState(ParseObject row) {
        SubscriptionStateObject state = new SubscriptionStateObject();
        if (row == null) {
            state.state = SubscriptionStateObject.SubscriptionState.NOT_SUBSCRIBED;
            return state;
        }
        try {
            // A missing state gives valueOf a null, and an unknown name fails too. Both throw a
            // RuntimeException and fall back to ACTIVE.
            state.state = SubscriptionStateObject.SubscriptionState.valueOf(row.getString("state"));
        } catch (RuntimeException ex) {
            state.state = SubscriptionStateObject.SubscriptionState.ACTIVE;
        }
        // Each missing date becomes an empty string rather than null.
        state.date = format(row.getDate("expiryDate"));
        state.fromDate = format(row.getDate("pauseFrom"));
        state.toDate = format(row.getDate("pauseTo"));
        return state;
    }

    private static String format(Date date) {
        if (date == null) return "";
        // Formatted as day/month/four-digit year with the current language's locale, and its
        // digits are then localized by MyUtility.
        return MyUtility.localizeDigits(new SimpleDateFormat("dd/MM/yyyy", MyUtility.getLocaleFor(MyUtility.getCurrentLanguageId())).format(date));
    }
}
