/*
 * Installs a disk HTTP response cache under the app's cache directory, only when no default cache
 * exists yet.
 */
package com.lanlelor.android.utils

import android.content.Context
import android.net.http.HttpResponseCache
import java.io.File
import java.io.IOException
import java.net.ResponseCache

object HttpCacheUtils {
    fun installHttpCache(context: Context) {
        if (ResponseCache.getDefault() == null)
            try {
                // Version codes above 500 get 100 MiB (104857600 bytes); others get 250 MiB.
                HttpResponseCache.install(
                    File(context.cacheDir, "http"),
                    if (MyUtility.getVersionCode() > 500) 100 * 1024 * 1024L else 250 * 1024 * 1024L
                )
            } catch (e: IOException) {
                // the app works without a cache
            }
    }
}
