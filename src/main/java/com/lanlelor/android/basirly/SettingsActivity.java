/*
 * Settings screen. bindViews wires each row to one touch listener that dispatches on view id to
 * other screens, dialogs, external apps or biometric actions. Row visibility follows remote config
 * flags, the current language, biometric capability and notification permission. The toggles
 * mirror stored state: push sound is stored inverted as PUSH_SOUND_DISABLED, fingerprint comes
 * from FINGERPRINT_ENABLED, and call-me-back comes from the current Parse user. onResume resyncs
 * them. Fingerprint changes go through biometricUtils.updateAttempt with PURPOSE_SETTINGS, and the
 * overridden lock and biometric hooks use getLastAttempt to pick what to show next.
 */
package com.lanlelor.android.basirly;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.core.app.NotificationManagerCompat;

import com.lanlelor.android.adapters.SettingsHelpAdapter;
import com.lanlelor.android.debug.DebugUtils;
import com.lanlelor.android.raw.AnalyticEvents;
import com.lanlelor.android.raw.BuildExtensions;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.utils.AnalyticsUtils;
import com.lanlelor.android.utils.BiometricUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PermissionUtils;
import com.lanlelor.android.widgets.Popup;
import com.parse.ParseUser;

public class SettingsActivity extends GeneralActivity {
    private ToggleButton fingerprintToggle;
    private ToggleButton pushSoundToggle;
    private ToggleButton callMeToggle;
    private View notificationsRow;

    /**
     * Shared by every settings row; it branches on the tapped view's id after the base listener's
     * handling.
     */
    private final DegradeAlphaTouchListener rowClickListener = new DegradeAlphaTouchListener() {
        @Override
        public void viewIsClicked(final View view) {
            super.viewIsClicked(view);

            int id = view.getId();

            if (id == R.id.settings_edit_profile) {
                final Intent intent = GeneralActivity.getEditProfileIntent(SettingsActivity.this);
                // When no edit-profile intent is available, the tap does nothing. FROM_LOGIN false
                // marks the edit as coming from settings.
                if (intent != null) {
                    intent.putExtra(Constants.FROM_LOGIN, false);
                    startActivity(intent);
                }
            } else if (id == R.id.settings_wallet) {
                startActivity(new Intent(SettingsActivity.this, PurchaseStoreActivity.class));
            } else if (id == R.id.settings_professionals) {
                startActivity(new Intent(SettingsActivity.this, BassaratActivity.class));
            } else if (id == R.id.settings_notifications) {
                PermissionUtils.openNotificationSettings(SettingsActivity.this, true);
            } else if (id == R.id.settings_about) {
                showHelpDialog();
            } else if (id == R.id.settings_logout) {
                showLogoutPopup();
            } else if (id == R.id.settings_rate) {
                AnalyticsUtils.logBranchCustomEvent(AnalyticEvents.RATE_APP, null);
                MyUtility.openPlayStore(SettingsActivity.this);
            } else if (id == R.id.settings_share) {
                AnalyticsUtils.logBranchCustomEvent(AnalyticEvents.SHARE_APP, null);
                MyUtility.shareText(SettingsActivity.this, getString(R.string.share_subject), getString(R.string.share_text) + " " + getString(R.string.settings_share_url));
            } else if (id == R.id.settings_language) {
                startActivity(new Intent(SettingsActivity.this, LanguageActivity.class));
            } else if (id == R.id.settings_manage_subscriptions) {
                startActivity(new Intent(SettingsActivity.this, SubscribeActivity.class));
            } else if (id == R.id.settings_facebook) {
                // Uses the Facebook app deep link if that app is installed. If no activity can
                // handle it, the same tap falls back to the web page.
                Intent intent = buildFacebookIntent();
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(buildFacebookWebIntent());
                }
            } else if (id == R.id.settings_twitter) {
                Intent intent = buildTwitterIntent();
                startActivity(intent);
            } else if (id == R.id.settings_push_sound) {
                // Re-reads the stored value rather than changing it.
                syncPushSoundToggle();
            } else if (id == R.id.settings_finger_print) {
                // Tagging the attempt as PURPOSE_SETTINGS is what lets the hooks below tell it
                // apart from an unlock attempt.
                biometricUtils.updateAttempt(BiometricUtils.PURPOSE_SETTINGS);
            } else if (id == R.id.settings_call_me) {
                startActivity(new Intent(SettingsActivity.this, UserCallMeBackActivity.class));
            }
        }
    };


    private void syncPushSoundToggle() {
        // The toggle shows sound on, while storage holds "disabled", so the value is inverted: a
        // stored true shows as unchecked.
        pushSoundToggle.setChecked(!MyUtility.getImmortalBoolean(Constants.PUSH_SOUND_DISABLED));
    }

    /**
     * Reflects only the stored preference. Any change goes through biometricUtils, and the toggle
     * catches up on the next resume.
     */
    private void syncFingerprintToggle() {
        fingerprintToggle.setChecked(MyUtility.getImmortalBoolean(Constants.FINGERPRINT_ENABLED));
    }

    private void bindViews() {
        View callMeBackView = findViewById(R.id.settings_call_me);
        // Hidden by default and shown again below only if either call-me-back config flag is set.
        callMeBackView.setVisibility(View.GONE);
        callMeBackView.setOnTouchListener(rowClickListener);

        findViewById(R.id.settings_edit_profile).setOnTouchListener(rowClickListener);
        findViewById(R.id.settings_wallet).setOnTouchListener(rowClickListener);
        findViewById(R.id.settings_professionals).setOnTouchListener(rowClickListener);

        // Kept in a field because onResume toggles its visibility each time.
        notificationsRow = findViewById(R.id.settings_notifications);
        notificationsRow.setOnTouchListener(rowClickListener);

        findViewById(R.id.settings_push).setOnTouchListener(rowClickListener);
        findViewById(R.id.settings_language).setOnTouchListener(rowClickListener);

        findViewById(R.id.settings_share).setOnTouchListener(rowClickListener);

        View rateView = findViewById(R.id.settings_rate);
        rateView.setOnTouchListener(rowClickListener);
        rateView.setVisibility(View.GONE);

        findViewById(R.id.settings_about).setOnTouchListener(rowClickListener);
        findViewById(R.id.settings_logout).setOnTouchListener(rowClickListener);

        findViewById(R.id.settings_twitter).setOnTouchListener(rowClickListener);
        findViewById(R.id.settings_facebook).setOnTouchListener(rowClickListener);

        View manageSubscriptions = findViewById(R.id.settings_manage_subscriptions);
        manageSubscriptions.setOnTouchListener(rowClickListener);

        View fingerprintView = findViewById(R.id.settings_finger_print);
        fingerprintView.setOnTouchListener(rowClickListener);

        fingerprintToggle = findViewById(R.id.settings_fingerprint_toggle);
        pushSoundToggle = findViewById(R.id.settings_push_sound_toggle);
        callMeToggle = findViewById(R.id.settings_call_me_toggle);

        // Reads DefaultConfig as it stands before onCreate calls fetchConfig.
        if (DefaultConfig.callMeBackEnabled || DefaultConfig.callMeBackAllowed) {
            callMeBackView.setVisibility(View.VISIBLE);
        }

        syncPushSoundToggle();

        // Subscription management is shown only when the app language is Arabic.
        if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId()) {
            manageSubscriptions.setVisibility(View.VISIBLE);
        } else {
            manageSubscriptions.setVisibility(View.GONE);
        }

        pushSoundToggle.setOnCheckedChangeListener((button, checked) -> {
            onPushSoundToggled(button, checked);
        });

        // Consuming ACTION_DOWN stops the ToggleButton from receiving the touch, so it never flips
        // itself. Its checked state changes only when syncFingerprintToggle reads storage again.
        fingerprintToggle.setOnTouchListener((view, event) -> {
            return onFingerprintToggleTouched(view, event);
        });

        // Same pattern as the fingerprint toggle: a tap opens the call-me-back screen instead of
        // flipping the button.
        callMeToggle.setOnTouchListener((view, event) -> {
            return onCallMeToggleTouched(view, event);
        });

        // Hides the fingerprint row on devices that cannot do biometric authentication.
        if (!BiometricUtils.canAuthenticateBiometric(this)) {
            fingerprintView.setVisibility(View.GONE);
        }
    }

    private void onPushSoundToggled(CompoundButton button, boolean checked) {
        // Storing and then resyncing sets the same state again. CompoundButton notifies only when
        // the state changes, so this does not loop.
        MyUtility.putImmortalBoolean(Constants.PUSH_SOUND_DISABLED, !checked);
        syncPushSoundToggle();
    }

    private boolean onFingerprintToggleTouched(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            biometricUtils.updateAttempt(BiometricUtils.PURPOSE_SETTINGS);
            return true;
        }
        return false;
    }

    private boolean onCallMeToggleTouched(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Intent intent = new Intent(this, UserCallMeBackActivity.class);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Row indices follow the order of the rows array in showHelpDialog: 0 contact us, 1 help
     * video, 2 terms. Any other index is ignored. Row 0 needs a logged-in Parse user for its
     * object id.
     */
    private void onHelpOptionSelected(DialogInterface dialog, int row) {
        switch (row) {
            case 0:
                Intent intent = new Intent(this, ContactUsActivity.class);
                intent.putExtra(Constants.EXTRA_USER_ID, ParseUser.getCurrentUser().getObjectId());
                startActivity(intent);
                break;
            case 1:
                Intent intent2 = new Intent(this, VideoActivity.class);
                intent2.putExtra(Constants.EXTRA_VIDEO_URL, DefaultConfig.helpVideoUrl);
                startActivity(intent2);
                break;
            case 2:
                Intent intent3 = new Intent(this, WebViewActivity.class);
                intent3.putExtra(Constants.EXTRA_URL, DefaultConfig.termsUrl);
                startActivity(intent3);
                break;
        }
    }

    private void syncCallMeToggle() {
        // Requires a logged-in Parse user; the value comes from the user object cached locally.
        callMeToggle.setChecked(ParseUser.getCurrentUser().getBoolean(User.CALL_ME_BACK));
    }

    private void checkLockAfterBiometric() {
        // Opens the lock screen only after an unlock attempt, so settings-driven attempts never
        // trigger it.
        if (biometricUtils.getLastAttempt() != BiometricUtils.PURPOSE_UNLOCK) return;
        startActivity(new Intent(this, LockScreenActivity.class));
    }

    private void showHelpDialog() {
        String[] rows = new String[]{getString(R.string.contact_us), getString(R.string.settings_help_video), getString(R.string.settings_help_terms)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog's tap callback passes the clicked row index to onHelpOptionSelected.
        builder.setAdapter(new SettingsHelpAdapter(this, R.layout.widget_settings_help, rows),
                (dialog, row) -> onHelpOptionSelected(dialog, row));
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void onBiometricSetupNeeded() {
        super.onBiometricSetupNeeded();

        // Opens biometric settings only when the pending attempt came from this screen's
        // fingerprint toggle.
        if (biometricUtils.getLastAttempt() == BiometricUtils.PURPOSE_SETTINGS) {
            startActivity(new Intent(this, BiometricSettingsActivity.class));
        }
    }

    public Intent buildFacebookWebIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_like_us_url)));
    }

    public Intent buildFacebookIntent() {
        try {
            // getPackageInfo throws when the Facebook app is not installed, and that sends the
            // user to the web URL.
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_like_us_url_deeplink)));
        } catch (Exception e) {
            return buildFacebookWebIntent();
        }
    }

    public Intent buildTwitterIntent() {
        try {
            // Same installed-app check as buildFacebookIntent, falling back to the Twitter web
            // URL.
            getPackageManager().getPackageInfo("com.twitter.android", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_follow_us_url_deeplink)));
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_follow_us_url)));
        }
    }

    public void showFingerprintAddPopup() {
        final Popup popup = new Popup(this);
        popup.setPopupTitle(getString(R.string.fingerprint_settings_add));
        popup.setRightButtonText(getString(R.string.ok));

        // OK dismisses the popup first, then opens system security settings to enroll a
        // fingerprint.
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(final View view) {
                super.viewIsClicked(view);
                popup.dismiss();
                openSecuritySettings();
            }
        });

        popup.setLeftButtonText(getString(R.string.cancel));

        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(final View view) {
                super.viewIsClicked(view);
                popup.dismiss();
            }
        });
        popup.show();
    }

    public void showLogoutPopup() {
        final Popup popup = new Popup(this);
        popup.setPopupTitle(getString(R.string.sure_want_logout));
        // The right button is "no" and only dismisses. The left "yes" button performs the logout.
        popup.setRightButtonText(getString(R.string.no));

        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(final View view) {
                super.viewIsClicked(view);
                popup.dismiss();
            }
        });
        popup.setLeftButtonText(getString(R.string.yes));

        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(final View view) {
                super.viewIsClicked(view);
                GeneralActivity activity = SettingsActivity.this;
                // Logs out through GeneralActivity with this activity's analytics manager before
                // the popup closes.
                GeneralActivity.logOut2(activity, activity.analyticsManager);
                popup.dismiss();
            }
        });
        popup.show();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before bindViews, which looks up every row by id.
        setContentView(R.layout.activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.settings));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        bindViews();

        DebugUtils.Companion.init();

        // Runs after the rows were laid out, so fetched config does not change visibility on this
        // screen until bindViews runs again.
        MyUtility.fetchConfig(null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home acts like back, and the item is still passed to super.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resyncing on each resume picks up changes made on other screens, such as the
        // call-me-back screen or biometric settings.
        syncFingerprintToggle();
        syncCallMeToggle();

        // The row appears only while notifications are off and the build can open their settings,
        // so it hides itself once the user turns them on and returns.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled() && BuildExtensions.canOpenNotificationSettings()) {
            notificationsRow.setVisibility(View.VISIBLE);
        } else {
            notificationsRow.setVisibility(View.GONE);
        }

    }

    /**
     * All three lock outcomes share one check, which acts only after an unlock attempt.
     */
    @Override
    public void onLockCheckPassed() {
        super.onLockCheckPassed();
        checkLockAfterBiometric();
    }

    @Override
    public void onLockStateResult(int resultCode) {
        super.onLockStateResult(resultCode);
        checkLockAfterBiometric();
    }

    @Override
    public void onLockTimeoutElapsed() {
        super.onLockTimeoutElapsed();
        checkLockAfterBiometric();
    }

    @Override
    public void onFingerprintSettingsEnabled() {
        super.onFingerprintSettingsEnabled();

        if (biometricUtils.getLastAttempt() == BiometricUtils.PURPOSE_SETTINGS) {
            // The popup is posted to the UI thread because this hook may be called from another
            // thread.
            runOnUiThread(this::showFingerprintAddPopup);
        }
    }
}
