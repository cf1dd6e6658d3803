/*
 * Filters clicks and forwards to onSingleClick only when at least 1000 ms have passed since the
 * last accepted click.
 */
package com.lanlelor.android.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a second click arriving within a second of the first.
 */
public class DisabledDoubleClickListener implements View.OnClickListener {

    private long lastClickTime = 0;

    @Override
    public final void onClick(View v) {
        // elapsedRealtime is not affected by wall-clock changes. For example, with clicks at 5000
        // and 5800 ms, the second is dropped, and a dropped click does not restart the window.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        onSingleClick(v);
    }

    public void onSingleClick(View v) {
    }
}
