/*
 * Turns backend error codes into user-facing texts and shows them in a one-button popup. Every
 * entry point first writes to ClientErrorLogUtils, then shows the popup. The popup is skipped for
 * a null or finishing activity, but the log entry is still written. Pressing the button dismisses
 * the popup and then runs the optional onDismiss action.
 */
package com.lanlelor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.raw.Errors;
import com.lanlelor.android.widgets.Popup;
import com.parse.ParseException;

/**
 * Error texts for the backend's error codes, and the error popup the screens show (each error
 * shown is also written to the ClientErrorLog).
 */
public class ErrorUtil {

    public static String getErrorMessage(int errorCode, Context context) {
        // Both balance codes share one text, and both purchase codes share another.
        if (errorCode == Errors.InsufficientFunds.getCode() || errorCode == Errors.NotEnoughBalance.getCode()) {
            return context.getString(R.string.error_not_enough_ballance);
        }
        if (errorCode == Errors.CouldNotCreateCharge.getCode() || errorCode == Errors.InvalidReceipt.getCode()) {
            return context.getString(R.string.error_purchase_failed);
        }
        // Any other code, including unknown ones, gets the general error text.
        return context.getString(R.string.error_occured);
    }

    /**
     * Shows the error of a failed call: the text for an Integer error code, the general text with
     * the code otherwise.
     */
    public static void showError(Activity activity, Object error, Runnable onDismiss) {
        String message;
        // Only an Integer is treated as a backend code. A ParseException shows the general text
        // followed by its code, for example "... (N)", and anything else shows the general text
        // alone.
        if (error instanceof Integer) {
            message = getErrorMessage((Integer) error, activity);
        } else if (error instanceof ParseException) {
            message = activity.getString(R.string.error_occured) + " (" + ((ParseException) error).getCode() + ")";
        } else {
            message = activity.getString(R.string.error_occured);
        }
        // The raw error object is logged, not the text shown.
        ClientErrorLogUtils.logError(error);
        showPopup(activity, message, onDismiss);
    }

    public static void reportError(Activity activity, Runnable onDismiss, Object error, String message, Integer errorCode, boolean show) {
        // Logged as the message, the error and, when present, " / " plus the code, whether or not
        // a popup follows.
        ClientErrorLogUtils.logError(message + " " + error + (errorCode != null ? " / " + errorCode : ""));
        if (show) {
            // Without a code, the popup shows the general error text.
            showPopup(activity, errorCode != null ? getErrorMessage(errorCode, activity) : activity.getString(R.string.error_occured), onDismiss);
        }
    }

    public static void handleError(Activity activity, String logMessage, Runnable onDismiss) {
        // Behaves exactly like showGeneralMessageWithLog.
        showGeneralMessageWithLog(activity, logMessage, onDismiss);
    }

    public static void showGeneralMessageWithLog(Activity activity, String logMessage, Runnable onDismiss) {
        ClientErrorLogUtils.logError(logMessage);
        showPopup(activity, activity.getString(R.string.error_occured), onDismiss);
    }

    private static void showPopup(Activity activity, String message, final Runnable onDismiss) {
        // Showing a popup on a finishing activity is skipped, so no dialog is attached to a
        // closing window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Popup popup = new Popup(activity);
        popup.setPopupTitle(message);
        popup.setRightButtonText(activity.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                // The popup is dismissed before onDismiss runs, so the action can open another
                // screen or dialog.
                popup.dismiss();
                if (onDismiss != null) onDismiss.run();
            }
        });
        popup.show();
    }
}
