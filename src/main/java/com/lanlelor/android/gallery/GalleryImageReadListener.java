/*
 * Callback that receives the list of gallery images once loading finishes.
 */
package com.lanlelor.android.gallery;

import java.util.ArrayList;

public interface GalleryImageReadListener {
    void finishedLoadingImages(ArrayList<GalleryObject> images);
}
