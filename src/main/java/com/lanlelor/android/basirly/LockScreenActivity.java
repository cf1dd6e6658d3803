/*
 * Holds the app behind a biometric or device-credential check. onCreate raises the shared static
 * locked flag, and the prompt is asked through the inherited biometricUtils in three places: on
 * first show, on each new intent, and on the unlock button. The BiometricUtils callbacks either
 * clear the flag and finish with RESULT_OK, or keep it set. While locked, or when opened with
 * EXTRA_LOCK_ON_RESUME, back sends the whole task to the background instead of leaving the screen.
 */
package com.lanlelor.android.basirly;

import android.os.Bundle;
import android.view.View;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.utils.BiometricUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;

/**
 * The app lock: the user unlocks with a biometric or the device credential
 * (androidx.biometric through BiometricUtils). While it is up, {@link #locked} is set and every
 * other screen sends the user back here (SessionActivity). Unlocking finishes with RESULT_OK
 * (Splash waits for it under request code 135). Opened with Constants.EXTRA_LOCK_ON_RESUME when
 * the app comes back from the background.
 */
public class LockScreenActivity extends SessionActivity {

    /** True until the user unlocks. */
    public static boolean locked = false;

    /**
     * Read once in onCreate; when true, back never finishes this screen, even after locked has
     * been cleared.
     */
    private boolean lockOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With nothing to verify on the device, SessionActivity has already cleared the lock.
        if (isFinishing()) {
            // RESULT_OK is set although no prompt ran. The return skips the layout and keeps
            // onCreate from setting locked again on a screen that is already closing.
            setResult(RESULT_OK);
            return;
        }
        setContentView(R.layout.activity_lock_screen);
        lockOnResume = getIntent().getBooleanExtra(Constants.EXTRA_LOCK_ON_RESUME, false);
        locked = true;
        findViewById(R.id.lock_screen_unlock).setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                authenticate();
            }
        });
    }

    /**
     * The prompt shows once when the screen opens and each time it is brought to the front
     * again; after a cancel the button asks again.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (locked && !isFinishing())
            authenticate();
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        if (locked && !isFinishing())
            authenticate();
    }

    private void authenticate() {
        // biometricUtils is inherited and may be null; then a tap or a resume asks nothing and the
        // screen stays.
        if (biometricUtils != null)
            biometricUtils.updateAttempt(BiometricUtils.PURPOSE_UNLOCK);
    }

    /**
     * BiometricUtils reports a passed check (or a lock timeout not yet elapsed) here: unlocked.
     */
    @Override
    public void onBiometricSetupNeeded() {
        // Moved to the main thread so the flag, the result and finish all happen there, whichever
        // thread BiometricUtils reports from.
        runOnUiThread(() -> {
            // No skipLockCheck here: it would let the next return from the background through.
            locked = false;
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * The prompt was cancelled or locked out: the screen stays; the button asks again.
     */
    @Override
    public void onLockCheckPassed() {
        locked = true;
    }

    /**
     * Back can't get past the lock: the app goes to the background.
     */
    @Override
    public void onBackPressed() {
        // Example: opened with EXTRA_LOCK_ON_RESUME true, back moves the task back even once
        // locked is false; opened without it and already unlocked, back behaves normally.
        if (lockOnResume || locked)
            moveTaskToBack(true);
        else
            super.onBackPressed();
    }
}
