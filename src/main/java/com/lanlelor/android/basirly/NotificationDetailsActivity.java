/*
 * Shows one UserNotificationAdapterObject passed as a parcelable extra. bindNotification fills the
 * name, title and message and then calls bindVoiceReply. bindVoiceReply activates the Player on
 * the InfoReply audio and, when a professional is attached, loads tip bundles for it. dataChanged
 * is the shared state: the player's completion callback and subclasses set it through
 * userInteractedWithData, and finish turns it into RESULT_OK. getLayoutId, bindNotification and
 * bindVoiceReply are protected and can be overridden.
 */
package com.lanlelor.android.basirly;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.InfoReply;
import com.lanlelor.android.raw.database.objects.TipsBundleObject;
import com.lanlelor.android.widgets.Player;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.UserNotification;

/**
 * The customer's view of one request notification (a reply or the request itself): who, the
 * title and the message, and the reader's voice reply (played, shared, tipped). The voice reply
 * heard counts as seen; the screen then closes with RESULT_OK so the dashboard reloads.
 */
public class NotificationDetailsActivity extends GeneralActivity {

    protected UserNotificationAdapterObject item;
    protected boolean dataChanged = false;
    protected Player player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = getIntent().getParcelableExtra(Constants.NOTIFICATION);
        // Without an item or its notification there is nothing to bind, so the screen closes
        // before any layout is set.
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
        // The name falls back from the notification's PROFESSIONAL_NAME to the professional's
        // DISPLAY_NAME, and then to an empty string.
        if (name == null && item.professional != null)
            name = item.professional.getString(Professional.DISPLAY_NAME);
        ((TextView) findViewById(R.id.notification_details_name)).setText(name != null ? name : "");
        ((TextView) findViewById(R.id.notification_details_title)).setText(item.notification.getString(UserNotification.TITLE));
        ((TextView) findViewById(R.id.notification_details_message)).setText(item.notification.getString(UserNotification.MESSAGE));
        bindVoiceReply();
    }

    /**
     * The reader's voice reply (the notification's InfoReply audio), played, shared and tipped
     * through the Player widget.
     */
    protected void bindVoiceReply() {
        // With no InfoReply or no audio file, player stays null, which onPause checks for.
        if (item.infoReply == null || item.infoReply.getParseFile(InfoReply.AUDIO) == null)
            return;
        player = findViewById(R.id.notification_details_player);
        player.setVisibility(View.VISIBLE);
        // The reply's objectId names both the local audio file (with .m4a added) and the share
        // link.
        player.setAudioFileName(item.infoReply.getObjectId() + ".m4a");
        player.setPlayerShareUrl(item.infoReply.getObjectId());
        // the reply heard to its end counts as seen
        player.setCompletionListener(mediaPlayer -> {
            player.playingFinished();
            userInteractedWithData();
        });
        player.activate(item.infoReply.getParseFile(InfoReply.AUDIO), null);
        // Tips need the professional's image, so without a professional the player gets no tip
        // listener.
        if (item.professional == null)
            return;
        // Bundles come sorted by amount, lowest first. An error, or a screen that is already
        // finishing, drops the result.
        ParseQuery.getQuery(DatabaseTables.TIPS_BUNDLE).orderByAscending("amount").findInBackground((bundles, e) -> {
            if (e != null || isFinishing())
                return;
            ArrayList<TipsBundleObject> tips = new ArrayList<>();
            for (ParseObject bundle : bundles) {
                TipsBundleObject tip = new TipsBundleObject();
                tip.amount = bundle.getDouble("amount");
                tip.bundle = bundle;
                tips.add(tip);
            }
            ParseFile image = item.professional.getParseFile(Professional.IMAGE);
            player.setTipClickListener(tips, image != null ? image.getUrl() : null, item);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null)
            player.onActivityPause();
    }

    /**
     * The user played or recorded something on this screen.
     */
    public void userInteractedWithData() {
        dataChanged = true;
    }

    @Override
    public void finish() {
        // Only a heard reply, or a subclass calling userInteractedWithData, sets RESULT_OK;
        // otherwise no result is set here.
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
