/*
 * Keeps one pending callback in a static slot. Both setters fill that same slot, so the later call
 * wins.
 */
package com.lanlelor.android.utils;

/**
 * The full-screen ad shown before some screens. No ad network is part of this build, so no ad is
 * ever loaded: the callers check isAdLoaded / didLoadInterstitialAdAppOpen and go on without one;
 * showAd only runs the pending callback.
 */
public class RewardAdUtils {

    private static Runnable onAdFinished;
    private static boolean adLoaded = false;
    private static boolean appOpenAdLoaded = false;

    public static boolean isAdLoaded() {
        return adLoaded;
    }

    public static boolean didLoadInterstitialAdAppOpen() {
        return appOpenAdLoaded;
    }

    public static void setOnAdFinished(Runnable runnable) {
        onAdFinished = runnable;
    }

    public static void setForAppOpen(Runnable runnable) {
        onAdFinished = runnable;
    }

    public static void showAd() {
        // The slot is cleared before the callback runs, so each callback runs at most once, and a
        // second showAd without a new setter does nothing.
        Runnable runnable = onAdFinished;
        onAdFinished = null;
        if (runnable != null) runnable.run();
    }
}
