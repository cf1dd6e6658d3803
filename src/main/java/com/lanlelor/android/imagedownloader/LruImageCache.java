/*
 * Least-recently-used memory cache of bitmaps, with capacity and entry sizes measured in
 * kilobytes. A bitmap is added only when its key is absent. A counter tracks the entries held,
 * rising on each add and falling on each removal.
 */
package com.lanlelor.android.imagedownloader;

import android.graphics.Bitmap;
import android.util.Log;

public class LruImageCache {

    private androidx.collection.LruCache<Object, Bitmap> lruCache;

    private int objects = 0;

    public LruImageCache(int sizeInKB) {
        lruCache = new androidx.collection.LruCache<Object, Bitmap>(sizeInKB) {
            @Override
            protected int sizeOf(Object key, Bitmap value) {
                // Entry size in whole kilobytes, to match the KB capacity. A 200x200 ARGB_8888
                // bitmap is 160000 bytes, or 156 KB, and bitmaps under 1024 bytes count as 0.
                return getSizeInBytes(value) / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, Object key, Bitmap oldBitmap, Bitmap newValue) {

                objects--;
                Log.i("", "the entity is removed  " + key + " " + objects);

                // A removed bitmap is not recycled: image views may still draw it, and the garbage
                // collector frees it once none does.
                super.entryRemoved(evicted, key, oldBitmap, newValue);


            }

        };
    }


    public void addBitmapToMemoryCache(Object key, Bitmap bitmap) {
        Log.i("", "the lru cache " + lruCache.toString());

        // A null key or null bitmap is ignored. An existing key keeps its old bitmap instead of
        // being replaced, and the lookup also marks that entry as recently used.
        if (bitmap == null || key == null) {

        } else

        if (getBitmapFromMemCache(key) == null) {

            lruCache.put(key, bitmap);
            objects++;


        }



    }

    public Bitmap getBitmapFromMemCache(Object key) {
        return lruCache.get(key);
    }

    public boolean checkIfImageIsInCache(Object key) {

        // Uses get, so checking for an entry also moves it to the most recently used position.
        if (lruCache.get(key) == null) {

            return false;
        } else {

            return true;
        }


    }


    public static int getSizeInBytes(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

}
