/*
 * Registered as activity lifecycle callbacks, it keeps four static counters shared by all
 * activities. Comparing started with stopped, and resumed with paused, tells whether any activity
 * is visible or in the foreground.
 */
package com.lanlelor.android.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts resumed and started activities, so that the app can tell whether it is in the foreground.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    public static boolean isApplicationVisible() {
        // The counters only grow, so the difference is the number of activities that have started
        // but not yet stopped. When activity A opens B, B starts before A stops, so the result
        // stays true through the switch.
        return started > stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
