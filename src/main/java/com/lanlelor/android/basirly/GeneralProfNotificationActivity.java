package com.lanlelor.android.basirly;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.database.UserNotification;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.StringUtils;

/**
 * A general or professional message (Constants.NOTIFICATION): title, text, its image and its
 * link. Opened from the dashboard (Constants.FROM_DASHBOARD, request code 131), it closes with
 * RESULT_OK, the message being read.
 */
public class GeneralProfNotificationActivity extends GeneralActivity {

    private boolean fromDashboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserNotificationAdapterObject item = getIntent().getParcelableExtra(Constants.NOTIFICATION);
        fromDashboard = getIntent().getBooleanExtra(Constants.FROM_DASHBOARD, false);
        if (item == null || item.notification == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_general_prof_notification);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.general_notification_title)).setText(item.notification.getString(UserNotification.TITLE));
        ((TextView) findViewById(R.id.general_notification_message)).setText(item.notification.getString(UserNotification.MESSAGE));
        ImageView imageView = findViewById(R.id.general_notification_image);
        String imageUrl = item.notification.getString(UserNotification.IMAGE_URL);
        if (imageUrl != null && !imageUrl.isEmpty())
            GlideApp.with(this).load(imageUrl).into(imageView);
        else
            imageView.setVisibility(View.GONE);
        View linkButton = findViewById(R.id.general_notification_link);
        final String url = item.notification.getString(UserNotification.URL);
        if (url != null && !url.isEmpty()) {
            linkButton.setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtils.formatUrl(url))));
                }
            });
        } else {
            linkButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        if (fromDashboard)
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
