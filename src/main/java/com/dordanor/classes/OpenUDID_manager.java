/*
 * Keeps one per-install id in a static field, loading it from private preferences or generating it
 * on the first sync. getOpenUDID syncs lazily with the context from MyUtility when nothing has
 * called sync yet.
 */
package com.dordanor.classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanlelor.android.utils.MyUtility;

import java.security.SecureRandom;

/**
 * A device identifier that stays the same for the life of the install: 16 random bytes as hex,
 * made on first use and kept in SharedPreferences (cleared only with the app's data).
 */
public final class OpenUDID_manager {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUDID;

    private OpenUDID_manager() {
    }

    /** Loads the stored id, or makes and stores one. */
    public static synchronized void sync(Context context) {
        // Once set, the id stays the same for the process, so later syncs return at once.
        if (openUDID != null || context == null)
            return;
        SharedPreferences prefs = context.getApplicationContext() != null
                ? context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREF_KEY, null);
        if (stored == null || stored.isEmpty()) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder(32);
            // Each byte becomes two lowercase hex digits, high half first: byte 0xA3 gives "a3",
            // so 16 bytes give 32 characters.
            for (byte b : bytes) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            stored = hex.toString();
            // commit writes synchronously, so the id is on disk before sync returns.
            prefs.edit().putString(PREF_KEY, stored).commit();
        }
        openUDID = stored;
    }

    /** The id; synced from the application context when nothing synced it yet. Null only without any context. */
    public static String getOpenUDID() {
        if (openUDID == null)
            sync(MyUtility.getContext());
        return openUDID;
    }
}
