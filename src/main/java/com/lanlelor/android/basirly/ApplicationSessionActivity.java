/*
 * Base activity that forces the chosen app language and a fixed font scale on every screen. It
 * also tracks a simple session state: sessionStarted belongs to each activity, while sessionIdle
 * is shared by all. startSession marks the session active. stopSession marks it idle, and onPause
 * calls it only when the screen is off. onResume runs the onSessionResumed hook while no session
 * has started; subclasses override these hooks.
 */
package com.lanlelor.android.basirly;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlelor.android.utils.MyContextWrapper;
import com.lanlelor.android.utils.MyUtility;

public abstract class ApplicationSessionActivity extends AppCompatActivity {


    /**
     * Static, so it is shared by every activity, and it stays idle until some startSession runs.
     */
    public static boolean sessionIdle = true;

    protected boolean sessionStarted = false;

    protected boolean localeOverrideEnabled = true;

    @Override
    protected void attachBaseContext(Context base) {

        if (localeOverrideEnabled) {
            Context newBase = MyContextWrapper.wrap(base, MyUtility.getLanguageLocaleValue(MyUtility.getCurrentLanguageId()));
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(base);
        }

        // Font scale is pinned to 1.0 so the system font size does not resize text. It reads the
        // base context just attached, so it must come after super.attachBaseContext.
        Configuration override = new Configuration(getBaseContext().getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (localeOverrideEnabled) {
            // The locale is applied before super.onCreate so that later-inflated views use it;
            // onResume applies it again each time.
            MyUtility.applyLocale(MyUtility.getLanguageLocaleValue(MyUtility.getCurrentLanguageId()), this);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause clears sessionStarted, so the next onResume runs onSessionResumed.
        sessionStarted = false;
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        isScreenOn = pm.isScreenOn();

        // Only a pause with the screen off stops the session. Leaving for another activity with
        // the screen on keeps it running.
        if (isScreenOn == false) {
            stopSession();
        }

    }

    @Override
    protected void onResume() {

        if (localeOverrideEnabled) {
            MyUtility.applyLocale(MyUtility.getLanguageLocaleValue(MyUtility.getCurrentLanguageId()), this);
        }

        super.onResume();
        if (!sessionStarted)
            onSessionResumed();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    protected void onSessionResumed() {

    }


    public void stopSession() {
        sessionIdle = true;
    }


    public void startSession() {
        sessionStarted = true;
        sessionIdle = false;
    }

}
