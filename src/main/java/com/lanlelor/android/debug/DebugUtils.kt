/*
 * Gates Log.d output behind a flag taken from BuildConfig.DEBUG and writes null messages as the
 * text null. init resets the flag to that build value, and nothing outside the companion can set
 * it to anything else.
 */
package com.lanlelor.android.debug

import android.util.Log
import com.lanlelor.android.basirly.BuildConfig

/**
 * Debug logging, on in debug builds only.
 */
class DebugUtils {
    companion object {
        private const val TAG = "DebugUtils"

        /** Lets Java callers write DebugUtils.INSTANCE.log(...). */
        @JvmField
        val INSTANCE: Companion = this

        var enabled: Boolean = BuildConfig.DEBUG
            private set

        fun init() {
            enabled = BuildConfig.DEBUG
        }

        fun log(message: String?) {
            if (enabled) Log.d(TAG, message ?: "null")
        }

        fun logResponse(response: String?) {
            if (enabled) Log.d(TAG, "response: " + (response ?: "null"))
        }
    }
}
