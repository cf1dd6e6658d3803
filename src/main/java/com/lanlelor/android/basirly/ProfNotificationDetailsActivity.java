/*
 * Reuses the customer notification screen as it is and adds a hook that marks a finished recording
 * as a change, so finish returns RESULT_OK.
 */
package com.lanlelor.android.basirly;

/**
 * The professional's view of one request notification: the same minimal screen as the
 * customer's (who, title, message). A finished recording on it counts as a change, so the
 * dashboard reloads when the screen closes.
 */
public class ProfNotificationDetailsActivity extends NotificationDetailsActivity {

    /**
     * A recorded voice reply is ready.
     */
    public void userStoppedRecordingAndFileIsReady() {
        userInteractedWithData();
    }
}
