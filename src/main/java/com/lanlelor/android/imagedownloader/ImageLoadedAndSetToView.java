/*
 * Reports whether a configured image was set, and whether it came from the cache.
 */
package com.lanlelor.android.imagedownloader;

public interface ImageLoadedAndSetToView {

    public void imageDownloadedAndSetToView(MyImageViewConfiguration configuration, boolean success, boolean fromCache);


}
