/*
 * Mutable settings, shared by reference between a view and its background tasks: which caches are
 * on, how the disk file is named, and the fallback sources.
 */
package com.lanlelor.android.imagedownloader;

import android.widget.ImageView;

public class MyImageViewConfiguration {

    public boolean isDiskCacheEnabled  = false;
    public boolean isMemoryCacheEnabled = false;
    public boolean automaticScaling = false;
    public int sampleSize = 1;


    public int requestedWidth;
    public int requestedHeigth;
    public Object identifier  = Integer.MIN_VALUE;
    public String fallBackUrl  = "UNSPECIFIED";
    public String folderName = "MYImages";
    /**
     * Used only in the file name; SaveImageToCache always encodes PNG, whatever this says.
     */
    public String imageExtension  = "PNG";
    public int fallBackImageResourceId;
    public LruImageCache memoryCache = null;
    public boolean needsScaling = false;
    public ImageView.ScaleType scaleType  = ImageView.ScaleType.FIT_CENTER;
    public boolean scaleToAspectRatio  = false;
    public boolean setToImageView  = true;
}
