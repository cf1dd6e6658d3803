/*
 * Drives the app-lock flow with the AndroidX BiometricPrompt. Static helpers query
 * BiometricManager and the stored lock flag. An instance is bound to an activity, which must be
 * both a FragmentActivity and a SessionActivity. startAuthentication must run before updateAttempt
 * can show the prompt. updateAttempt compares the seconds since the stored last-active time with
 * the stored lock timeout to decide whether to prompt. The callbacks run on the instance's
 * single-thread executor and report results to the hosting SessionActivity, posting UI work back
 * through runOnUiThread.
 */
package com.lanlelor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.lanlelor.android.basirly.LockScreenActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.basirly.SessionActivity;
import com.lanlelor.android.basirly.SettingsActivity;
import com.lanlelor.android.basirly.Splash;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.widgets.Popup;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <h1>Biometrics</h1>
 * Biometrics class exposes the biometric
 * authentications capabilities of the OS
 * @see androidx.biometric.BiometricPrompt
 */

public class BiometricUtils {

    public static int defaultMode = 1;
    public static final int PURPOSE_UNLOCK = 1;
    public static final int PURPOSE_SETTINGS = 2;

    private Context context;
    private ExecutorService executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    public static int authStateCode;
    /**
     * Set by updateAttempt and returned by getLastAttempt.
     */
    private int lastAttempt;

    /**
     * BiometricUtils Constructor.
     * @param context, activity context
     */
    public BiometricUtils(Context context){
        this.context = context;
        // A single-thread executor delivers the prompt callbacks one at a time, off the main
        // thread.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * shows a popup telling the user
     * that there were too many attempts.
     * @param context, Activity context
     */
    public static void showTooManyAttemptsPopup(final Context context){
        final Popup popup = new Popup(context);
        popup.setPopupTitle(context.getString(R.string.too_many_attempts));
        popup.setRightButtonText(context.getString(R.string.ok));
        // The OK button calls super.viewIsClicked before it dismisses the popup.
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * verifies if biometric
     * authentication is available
     * @param activity, Activity instance
     * @return true if biometrics can be used, are not enrolled yet
     * or need a security update, false otherwise
     */
    public static boolean canAuthenticateBiometric(final Activity activity){

        // A single query that accepts either strong or weak biometrics.
        int canAuth = BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG |
                BiometricManager.Authenticators.BIOMETRIC_WEAK);

        // Also returns true when nothing is enrolled or a security update is required, so only the
        // other statuses, such as having no hardware, return false.
        if(canAuth == BiometricManager.BIOMETRIC_SUCCESS ||
                canAuth == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ||
                canAuth == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED)
            return true;

        return false;
    }

    /**
     * verifies if the device has
     * any authenticator that can be used
     * @param activity, Activity instance
     * @return true if user has any configured authenticators, false otherwise
     */
    public static boolean hasAnyAuthenticator(final Activity activity){
        // Three separate queries; any success returns true, so a device credential alone (PIN,
        // pattern or password) is enough.
        if(BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS ||

                BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS ||

                BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG |
                        BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS)
            return true;

        return false;
    }

    /**
     * verifies if biometrics are available
     * and the biometric flag is set
     * @return True if the device biometric is enabled, False otherwise
     */
    public static boolean isBiometricEnabled(final Activity activity){
        // Needs both biometric capability and the BIOMETRIC_LOCK_ENABLED flag from MyUtility's
        // stored values.
        if(canAuthenticateBiometric(activity) && MyUtility.getImmortalBoolean(Constants.BIOMETRIC_LOCK_ENABLED))
            return true;

        return false;
    }

    /**
     * returns the last attempt value
     * @return lastAttempt during authentication
     */
    public int getLastAttempt() {
        return lastAttempt;
    }

    /**
     * creates the biometric prompt and its prompt info
     * @see BiometricPrompt
     */
    public void startAuthentication(){
        // The context is cast to FragmentActivity here and to SessionActivity in the callbacks.
        biometricPrompt = new BiometricPrompt((FragmentActivity) context, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(final int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // When no biometrics are enrolled, a SessionActivity gets
                // onFingerprintSettingsEnabled.
                if(errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS){
                    if(context instanceof SessionActivity)
                        ((SessionActivity)context).onFingerprintSettingsEnabled();
                }
                else if(errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON){
                    // For lockout, user cancel or the negative button, Splash and SettingsActivity
                    // only pass the lock check. Any other screen also passes it, then either shows
                    // the lockout popup or opens LockScreenActivity.
                    if(context instanceof Splash || context instanceof SettingsActivity)
                        ((SessionActivity)context).onLockCheckPassed();
                    else{
                        ((SessionActivity)context).onLockCheckPassed();
                        ((FragmentActivity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This runs on the UI thread because the callback arrives on the
                                // executor thread, and both the popup and startActivity need the
                                // UI thread. On LockScreenActivity, only a lockout shows the
                                // popup; cancels do nothing more.
                                if(context instanceof LockScreenActivity) {
                                    // too many attempts
                                    if(errorCode == BiometricPrompt.ERROR_LOCKOUT)
                                        showTooManyAttemptsPopup(context);
                                }else {
                                    context.startActivity(new Intent(context, LockScreenActivity.class));
                                }
                            }
                        });
                    }
                }
                else {
                    // Any other error code is passed unchanged to onLockStateResult.
                    if(context instanceof SessionActivity)
                        ((SessionActivity)context).onLockStateResult(errorCode);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

                // A biometric that is read but not recognized reports onLockTimeoutElapsed; the
                // library keeps the prompt open for another try.
                if(context instanceof SessionActivity)
                    ((SessionActivity)context).onLockTimeoutElapsed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                // A successful authentication reports onBiometricSetupNeeded to the
                // SessionActivity.
                if(context instanceof SessionActivity)
                    ((SessionActivity)context).onBiometricSetupNeeded();
            }
        });

        // Because DEVICE_CREDENTIAL is allowed, the user can unlock with the screen lock. The
        // library then forbids a negative button text, which is why none is set.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getString(R.string.app_is_locked))
                .setSubtitle(context.getString(R.string.open_app_with_fingerprint))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
    }

    /**
     * stores the given attempt value and shows
     * the biometric prompt once the lock timeout has elapsed
     * @param attempt, the attempt value to store
     */
    public void updateAttempt(int attempt){
        lastAttempt = attempt;

        // timeDiff is in whole seconds. With now at 1,000,000 ms and last activity at 940,000 ms
        // it is 60. A LOCK_TIMEOUT of 30 then shows the prompt, while 120 reports
        // onBiometricSetupNeeded instead.
        long currentTime = DatePickerUtils.getCurrentDate().getTime();

        long timeDiff = (currentTime - (new Date(MyUtility.getImmortalLong(Constants.LAST_ACTIVE_TIME))).getTime()) / 1000;
        if(timeDiff >= MyUtility.getImmortalInt(Constants.LOCK_TIMEOUT)) {
            // If startAuthentication has not run, nothing happens even when the timeout has
            // passed. When it has run, onBiometricVerified is called before the prompt is shown.
            if (biometricPrompt != null && promptInfo != null) {
                ((SessionActivity)context).onBiometricVerified();
                biometricPrompt.authenticate(promptInfo);
            }
        }
        else
            ((SessionActivity)context).onBiometricSetupNeeded();
    }
}
