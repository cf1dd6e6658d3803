package com.lanlelor.android.imagedownloader;

import android.graphics.Bitmap;

public interface ImageDownloadListener {
    /**
     * @param bitmap  - the bitmap that was downloaded for the given position.
     * @param pos     - the position given at ImageDownloader start.
     */
    public void ImageDownloaded(Bitmap bitmap, Bitmap savedBitmap, Object pos, String url);

    public void ImageLoadedFromCache(Bitmap bitmap, Object pos);

}
