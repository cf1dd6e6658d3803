package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.UserNotification;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Loads one request notification ("push_id": a UserNotification id, from a push ("from_push") or
 * a dashboard row) with what it points at, then shows it: the professional's side
 * ("prof_side") in ProfNotificationDetailsActivity, the customer's in
 * NotificationDetailsActivity. Their result is passed back (the dashboard reloads on RESULT_OK,
 * request code 142).
 */
public class LoadingPushActivity extends GeneralActivity {

    private static final int DETAILS_REQUEST = 143;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_push);
        String pushId = getIntent().getStringExtra("push_id");
        if (pushId == null) {
            finish();
            return;
        }
        final boolean profSide = getIntent().getBooleanExtra("prof_side", false);
        final boolean fromPush = getIntent().getBooleanExtra("from_push", false);
        final boolean fromClosedRequests = getIntent().getBooleanExtra(Constants.FROM_CLOSED_REQUESTS, false);
        if (loader != null)
            loader.show();
        ParseQuery<ParseObject> query = ParseQuery.getQuery(DatabaseTables.USER_NOTIFICATION);
        query.include(UserNotification.POST);
        query.include(UserNotification.TARGET);
        query.include(UserNotification.PROFESSIONAL);
        query.include(UserNotification.USER);
        query.include(UserNotification.INFO_REPLY);
        query.getInBackground(pushId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject notification, ParseException e) {
                if (loader != null)
                    loader.hide();
                if (e != null) {
                    handleParseError(e);
                    return;
                }
                UserNotificationAdapterObject item = new UserNotificationAdapterObject();
                item.notification = notification;
                item.post = notification.getParseObject(UserNotification.POST);
                item.target = notification.getParseObject(UserNotification.TARGET);
                item.professional = notification.getParseObject(UserNotification.PROFESSIONAL);
                item.user = notification.getParseUser(UserNotification.USER);
                item.infoReply = notification.getParseObject(UserNotification.INFO_REPLY);
                Intent intent = new Intent(LoadingPushActivity.this,
                        profSide ? ProfNotificationDetailsActivity.class : NotificationDetailsActivity.class);
                intent.putExtra(Constants.NOTIFICATION, item);
                intent.putExtra("from_push", fromPush);
                intent.putExtra(Constants.FROM_CLOSED_REQUESTS, fromClosedRequests);
                startActivityForResult(intent, DETAILS_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DETAILS_REQUEST) {
            setResult(resultCode, data);
            finish();
        }
    }
}
