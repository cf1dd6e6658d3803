package com.lanlelor.android.basirly;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.UserNotification;

/**
 * The customer's view of one request notification (a reply or the request itself): who, the
 * title and the message. Touching the voice reply counts as seen; the screen then closes with
 * RESULT_OK so the dashboard reloads.
 */
public class NotificationDetailsActivity extends GeneralActivity {

    protected UserNotificationAdapterObject item;
    protected boolean dataChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = getIntent().getParcelableExtra(Constants.NOTIFICATION);
        if (item == null || item.notification == null) {
            finish();
            return;
        }
        setContentView(getLayoutId());
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bindNotification();
    }

    protected int getLayoutId() {
        return R.layout.activity_notification_details;
    }

    protected void bindNotification() {
        String name = item.notification.getString(UserNotification.PROFESSIONAL_NAME);
        if (name == null && item.professional != null)
            name = item.professional.getString(Professional.DISPLAY_NAME);
        ((TextView) findViewById(R.id.notification_details_name)).setText(name != null ? name : "");
        ((TextView) findViewById(R.id.notification_details_title)).setText(item.notification.getString(UserNotification.TITLE));
        ((TextView) findViewById(R.id.notification_details_message)).setText(item.notification.getString(UserNotification.MESSAGE));
    }

    /**
     * The user played or recorded something on this screen.
     */
    public void userInteractedWithData() {
        dataChanged = true;
    }

    @Override
    public void finish() {
        if (dataChanged)
            setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
