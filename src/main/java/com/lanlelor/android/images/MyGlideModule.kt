/*
 * Configures Glide's disk cache in the app's internal cache directory. It uses 100 MiB when
 * MyUtility reports a version code above 500 and 250 MiB otherwise.
 */
package com.lanlelor.android.images

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.module.AppGlideModule
import com.lanlelor.android.utils.MyUtility

@GlideModule
class MyGlideModule : AppGlideModule() {
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; the Long suffix makes the product a Long, as
     * InternalCacheDiskCacheFactory expects.
     */
    private val smallCacheSize = 100 * 1024 * 1024L
    private val largeCacheSize = 250 * 1024 * 1024L

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val cacheSize =
            if (MyUtility.getVersionCode() > 500)
                smallCacheSize
            else
                largeCacheSize
        builder.setDiskCache(InternalCacheDiskCacheFactory(context, cacheSize))
    }
}
