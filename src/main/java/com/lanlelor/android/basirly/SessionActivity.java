/*
 * Base activity that adds app locking, analytics and shared session dialogs to
 * ApplicationSessionActivity. On create and on each session start it checks whether the device
 * still has an authenticator, then sends the user to LockScreenActivity while the static
 * LockScreenActivity.locked flag is set. At session start, call screens, Splash, a return from a
 * permission request and the one-shot skipLockCheck flag bypass that check. While resumed it
 * observes the shared finish-affinity observable, so one notification makes each registered
 * activity call finishAffinity. It also builds a device analytics JSON payload, which feeds a
 * login-history record and the current Parse user's last-login fields, both saved in the
 * background.
 */
package com.lanlelor.android.basirly;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;

import com.dordanor.classes.LiveUsersObject;
import com.dordanor.management.LoadAnalyticsIntoDataBase;
import com.dordanor.management.DordaNorManager;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.Installation;
import com.lanlelor.android.raw.database.LastLogin;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.service.HashingUtils;
import com.lanlelor.android.utils.BiometricUtils;
import com.lanlelor.android.utils.DatePickerUtils;
import com.lanlelor.android.utils.FinishAffinityObservable;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.RootUtil;
import com.lanlelor.android.utils.TimeUtils;
import com.lanlelor.android.utils.calls.TokProxyUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionActivity extends ApplicationSessionActivity implements Observer {
    // When set, the next session start skips the lock check once
    public static boolean skipLockCheck;
    /**
     * True between startSession and stopSession; showLockScreenIfNeeded does nothing while it is
     * false.
     */
    protected boolean inForeground = false;
    public AlertDialog maintenanceDialog;
    public AlertDialog majorUpdateDialog;
    /**
     * Created in onCreate, so subclasses can use it in any later callback but not before
     * super.onCreate returns.
     */
    protected BiometricUtils biometricUtils;
    /**
     * Set after a permission dialog returns, so the session restart it causes does not open the
     * lock screen.
     */
    protected boolean returnedFromPermissions = false;

    /**
     * If the device has no authenticator left, the stored fingerprint preference is turned off and
     * the app is unlocked. If this activity is the lock screen itself, it closes, because nothing
     * could unlock it.
     */
    public void checkBiometricLock() {
        if (!BiometricUtils.hasAnyAuthenticator(this)) {
            MyUtility.putImmortalBoolean(Constants.FINGERPRINT_ENABLED, false);
            LockScreenActivity.locked = false;
            if (this instanceof LockScreenActivity) {
                finish();
            }
        }
    }

    /**
     * Opens the system security settings so the user can enroll a fingerprint or screen lock.
     */
    protected void openSecuritySettings() {
        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    /**
     * Empty default hook; SettingsActivity overrides it.
     */
    public void onFingerprintSettingsEnabled() {
    }

    /**
     * Starts from the LiveUsersObject JSON and adds connection, carrier, locale, platform, memory
     * and root fields. Any JSONException while building it returns null instead of a partial
     * object, and callers treat null as failure.
     */
    protected JSONObject buildAnalyticsPayload() {
        try {
            JSONObject object = new LiveUsersObject(this).getObject();

            object.put("AppLanguageId", MyUtility.getCurrentLanguageId());

            LoadAnalyticsIntoDataBase analyticsDataBaser = new LoadAnalyticsIntoDataBase();

            analyticsDataBaser.initialize(SessionActivity.this);
            object.put("ConnectionType", analyticsDataBaser.getConnectionType());

            object.put("CarrierName", TokProxyUtils.Companion.getInstance().getOperatorName());

            object.put("TimeZone", analyticsDataBaser.getTimeZone());

            object.put("DeviceLanguage", analyticsDataBaser.getDeviceLanguage());

            object.put("PlatformVersion", analyticsDataBaser.getPlatformVersion());

            object.put("PlatformDeviceType", analyticsDataBaser.getPlatformDevice());

            object.put("AvaiableRam", MyUtility.getAvailableMemoryMb(this));

            object.put("isJailbroken", RootUtil.isDeviceRooted());

            return object;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Empty default hook; SettingsActivity overrides it to open biometric settings.
     */
    public void onBiometricSetupNeeded() {
    }

    public void onBiometricVerified() {
    }

    /**
     * When locked, the existing lock screen instance is brought to the front rather than stacked
     * again (REORDER_TO_FRONT). When not locked, a lock screen flagged with EXTRA_LOCK_ON_RESUME
     * is started only if biometrics are enabled and the version code is below 500. The lock screen
     * never redirects to itself.
     */
    protected void showLockScreenIfNeeded() {
        if (inForeground) {
            if (LockScreenActivity.locked) {
                if (!(this instanceof LockScreenActivity)) {
                    Intent lockScreenIntent = new Intent(this, LockScreenActivity.class);
                    lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(lockScreenIntent);
                }
            } else {
                if (!(this instanceof LockScreenActivity) && BiometricUtils.isBiometricEnabled(this) && MyUtility.getVersionCode() < 500) {
                    Intent lockScreenIntent = new Intent(this, LockScreenActivity.class);
                    lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    lockScreenIntent.putExtra(Constants.EXTRA_LOCK_ON_RESUME, true);
                    startActivity(lockScreenIntent);
                }
            }
        }
    }

    /**
     * The three empty lock hooks below are overridden by SettingsActivity, which routes each of
     * them to its post-biometric check.
     */
    public void onLockTimeoutElapsed() {

    }

    public void onLockStateResult(int resultCode) {
    }

    public void onLockCheckPassed() {

    }

    /**
     * The timestamp is taken once in seconds, and that same string is both hashed and parsed. The
     * hash and the number therefore always agree: for example, 12345678 ms becomes "12345" and
     * 12345L. A null manager skips registration.
     */
    protected void registerLiveUserSession(DordaNorManager analyticsManager) {
        Log.debug("LiveUser", "registering the live user");
        String rawTimestamp = String.valueOf((TimeUtils.INSTANCE.currentDate().getTime() / 1000));
        if (Objects.nonNull(analyticsManager)) {
            analyticsManager.registerLiveUser(new HashingUtils().hash(GeneralActivity.mps() + rawTimestamp), Long.parseLong(rawTimestamp));
        }
    }

    /**
     * Mirrors registerLiveUserSession with a fresh timestamp, so the removal hash differs from the
     * registration hash unless both fall in the same second.
     */
    protected void removeLiveUserSession(DordaNorManager analyticsManager) {
        Log.debug("LiveUser", "removing the live user");
        String rawTimestamp = String.valueOf((TimeUtils.INSTANCE.currentDate().getTime() / 1000));
        if (Objects.nonNull(analyticsManager)) {
            analyticsManager.removeLiveUser(new HashingUtils().hash(GeneralActivity.mps() + rawTimestamp), Long.parseLong(rawTimestamp));
        }
    }

    /**
     * dismiss can throw IllegalArgumentException when the dialog's window is no longer attached,
     * such as after the activity is gone, and that case is ignored.
     */
    public void dismissMaintenanceDialog() {
        try {
            if (maintenanceDialog != null && maintenanceDialog.isShowing()) {
                maintenanceDialog.dismiss();
            }
        } catch (IllegalArgumentException ignored) {

        }
    }

    /**
     * Does nothing while finishing. An already visible maintenance dialog is kept, so repeated
     * calls never stack. The dialog cannot be cancelled and has no buttons, so only
     * dismissMaintenanceDialog removes it.
     */
    public void showMaintenanceDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(SessionActivity.this);
            builder.setMessage(getString(R.string.under_maintenance_text));
            builder.setCancelable(false);
            if (maintenanceDialog != null && maintenanceDialog.isShowing()) {
                return;
            }
            maintenanceDialog = builder.show();
            // The message view exists only after show(), so centering and padding have to come
            // after it.
            TextView messageTextView = maintenanceDialog.findViewById(android.R.id.message);
            messageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            int p = (int) getResources().getDimension(R.dimen.major_update_text_padding);
            messageTextView.setPadding(0, p, 0, p);
        }
    }

    /**
     * Built like the maintenance dialog. Its single button opens the Play Store, and because it
     * cannot be cancelled, the back key cannot close it.
     */
    public void showMajorUpdateDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(SessionActivity.this);
            builder.setMessage(getString(R.string.major_update));
            builder.setPositiveButton((getString(R.string.ok)), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MyUtility.openPlayStore(SessionActivity.this);
                }
            });
            builder.setCancelable(false);
            if (majorUpdateDialog != null && majorUpdateDialog.isShowing()) {
                return;
            }
            majorUpdateDialog = builder.show();
            TextView messageTextView = majorUpdateDialog.findViewById(android.R.id.message);
            messageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            int p = (int) getResources().getDimension(R.dimen.major_update_text_padding);
            messageTextView.setPadding(0, p, 0, p);
        }
    }

    public void applyProxy() {
        Log.debug("PROXY", "Setting the proxy from check ");
        // A proxy is requested only for a logged-in Parse user.
        if (ParseUser.getCurrentUser() != null) {
            TokProxyUtils.Companion.getInstance().requestProxyInfo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the redirect below, so a device without an authenticator clears the locked
        // flag and is not sent to the lock screen.
        checkBiometricLock();

        if (LockScreenActivity.locked && !(this instanceof LockScreenActivity) && !(this instanceof Splash)) {
            Intent lockScreenIntent = new Intent(this, LockScreenActivity.class);
            lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(lockScreenIntent);
        }

        biometricUtils = new BiometricUtils(this);
        biometricUtils.startAuthentication();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addObserver in onResume, so a destroyed activity no longer receives finish
        // requests.
        MyUtility.finishAffinityObservable.deleteObserver(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        returnedFromPermissions = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // java.util.Observable ignores an observer that is already registered, so repeated resumes
        // do not add duplicates.
        MyUtility.finishAffinityObservable.addObserver(this);
    }

    @Override
    public void stopSession() {
        super.stopSession();
        inForeground = false;
        // Persists the stop time in epoch milliseconds under LAST_SESSION_STOP_TIME.
        MyUtility.putImmortalLong(Constants.LAST_SESSION_STOP_TIME, DatePickerUtils.getCurrentDate().getTime());
    }

    @Override
    public void update(Observable observable, Object o) {
        // Reacts only to the finish-affinity observable and skips activities that are already
        // finishing.
        if (observable instanceof FinishAffinityObservable && !isFinishing()) {
            finishAffinity();
        }
    }

    @Override
    public void startSession() {
        super.startSession();
        inForeground = true;
        if (!(this instanceof UserVideoCallActivity)
                && !(this instanceof UserVoiceTokCallActivity)
                && !(this instanceof Splash)
                && !returnedFromPermissions
                && !skipLockCheck) {
            checkBiometricLock();
            showLockScreenIfNeeded();
        }
        // Cleared outside the if, so the skip lasts for one session start even when another
        // exclusion already applied.
        skipLockCheck = false;
    }

    protected void saveLiveUserObject() {
        // Without a logged-in user no history row is created.
        if (ParseUser.getCurrentUser() == null) return;

        ParseObject installation = new ParseObject(DatabaseTables.LOGIN_HISTORY);
        installation.put(Installation.USER, ParseUser.getCurrentUser());

        try {
            JSONObject object = buildAnalyticsPayload();
            // A null payload is treated like a JSON failure. The row is then saved holding only
            // the user, because the copy loop is skipped.
            if (object == null) throw new JSONException("Analytics payload unavailable");
            // These puts overwrite or add keys in the payload itself. A missing Country,
            // GeoLongitude, GeoLatitude or OpenUDID key throws, and the row is again saved with
            // only the user.
            object.put(LastLogin.COUNTRY, object.getString("Country"));
            object.put(LastLogin.LONGITUDE, object.getDouble("GeoLongitude"));
            object.put(LastLogin.LATITUDE, object.getDouble("GeoLatitude"));
            object.put(User.LANGUAGE_CODE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
            object.put(User.DEVICE_ID, object.getString("OpenUDID"));
            object.put("lastSeen", MyUtility.utcNow());

            // Copies every payload key onto the row, with the key name passed through
            // MyUtility.decapitalizeWords. The length is read once, and names() indices line up
            // with it.
            if (object.length() > 0) {
                int length = object.length();
                for (int i = 0; i < length; i++) {
                    String key = object.names().getString(i);
                    installation.put(MyUtility.decapitalizeWords(key), object.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        installation.saveInBackground();
    }

    protected void updateParseUserLastLogin() {

        // Does nothing without a logged-in user.
        if (ParseUser.getCurrentUser() == null) return;

        ParseUser user = ParseUser.getCurrentUser();

        try {
            JSONObject object = buildAnalyticsPayload();
            // If the payload fails, location and device id are left unchanged on the user, but the
            // language codes and toggle below are still written and saved.
            if (object == null) throw new JSONException("Analytics payload unavailable");
            user.put(LastLogin.COUNTRY, object.getString("Country"));
            user.put(LastLogin.LONGITUDE, object.getDouble("GeoLongitude"));
            user.put(LastLogin.LATITUDE, object.getDouble("GeoLatitude"));
            user.put(User.DEVICE_ID, object.getString("OpenUDID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        user.put(User.APP_LANGUAGE_CODE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        user.put(User.LANGUAGE_CODE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));

        // Flips the flag between 0 and 1 on every login
        if (user.has(LastLogin.LOGIN_TOGGLE)) {
            // Any stored value is reduced modulo 2, so for example 3 becomes 0. An absent key
            // starts at 0.
            user.put(LastLogin.LOGIN_TOGGLE, (user.getInt(LastLogin.LOGIN_TOGGLE) + 1) % 2);
        } else {
            user.put(LastLogin.LOGIN_TOGGLE, 0);
        }

        user.saveInBackground();
    }
}
