/*
 * Receives incoming links and routes them into the app through a Branch session. The session
 * starts on each onStart, and is reinitialised in onNewIntent when the new intent carries the
 * force-new-session extra set to true. In the Branch callback, a clicked link's non-empty GoTo
 * value is stored in Constants.DeepLinkGoTo and its campaign data is saved. The activity then
 * either relaunches Splash (when it is the task root) or calls handleDeepLink (when a user is
 * logged in), and finishes either way.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.utils.BranchCampaignUtils;
import com.lanlelor.android.utils.MyUtility;
import com.parse.ParseUser;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dedicated activity that receives deep links and hands them over to the rest of the app.
 */
public class DeepLinkActivity extends GeneralActivity {

    private void openSplash() {
        Intent intent = new Intent(this, Splash.class);
        // Clearing the task makes Splash the only activity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    protected void initBranchSession() {
        // Does nothing until the inherited notificationsChecked flag is set.
        if (!notificationsChecked) {
            return;
        }

        // Users linked to a professional object never get a Branch session from here.
        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL) != null) {
            return;
        }
        if (getIntent() != null) {
            // Marks the stored intent before init, so Branch treats this as a new session.
            getIntent().putExtra("branch_force_new_session", true);
        }
        Branch.sessionBuilder(this).withCallback(branchInitListener).withData(getIntent() != null ? getIntent().getData() : null).init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing inside onCreate skips onStart, so no Branch session is started for this
        // instance.
        if (MyUtility.isReopenedFromRecents(this)) {
            openSplash();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls, including initBranchSession, see
        // the new link data.
        setIntent(intent);
        if (intent != null && intent.hasExtra("branch_force_new_session") && intent.getBooleanExtra("branch_force_new_session", false)) {
            Branch.sessionBuilder(DeepLinkActivity.this).withCallback(branchInitListener).reInit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        initBranchSession();
    }

    private final Branch.BranchReferralInitListener branchInitListener = new Branch.BranchReferralInitListener() {

        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            Log.i("Branch", "the branch data is: " + referringParams + "/ " + error);
            try {
                // getBoolean throws JSONException when the key is absent; that is caught below,
                // and the routing after the try still runs.
                if (error == null && referringParams.getBoolean("+clicked_branch_link")) {
                    if (referringParams.has("GoTo")
                            && referringParams.getString("GoTo").length() > 0) {
                        Constants.DeepLinkGoTo = referringParams.getString("GoTo");
                    }
                    BranchCampaignUtils.saveCampaign(referringParams);

                    // Campaign registration needs a current user; otherwise the campaign stays
                    // saved for later.
                    if (ParseUser.getCurrentUser() != null)
                        BranchCampaignUtils.registerSavedRegularCampaign(getAnalyticsToken());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // As task root there is no app screen underneath, so Splash is started to boot the
            // app; otherwise the existing task handles the link directly.
            if (isTaskRoot()) {
                openSplash();
            } else if (ParseUser.getCurrentUser() != null) {
                handleDeepLink();
            }
            finish();
        }
    };
}
