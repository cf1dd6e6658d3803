/*
 * Thread subclass that stores an activity and a GalleryImageReadListener when it is built. Its
 * image list and cursor fields start out null.
 */
package com.lanlelor.android.gallery;

import android.app.Activity;
import android.database.Cursor;

import java.util.ArrayList;

public class GetGalleryImagesTask extends Thread{

    private ArrayList<GalleryObject> list;
    private Activity mContext;
    private Cursor cursor = null;
    private GalleryImageReadListener listener;

    public GetGalleryImagesTask(Activity mContext,GalleryImageReadListener listener){
        this.listener = listener;
        this.mContext = mContext;
    }


}
