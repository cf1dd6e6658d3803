/*
 * Decodes a local image into a small bitmap on a background thread, corrects its rotation, stores
 * it in a cache shared by every instance and shows it in one ImageView. The first parameter is an
 * int, and a negative value means there is no image. The second is the image URI string, which is
 * used both to decode the image and as its cache key. stop() sets the canceled flag, which keeps
 * onPostExecute from touching the view, and clears the view at once.
 */
package com.lanlelor.android.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.lanlelor.android.imagedownloader.LruImageCache;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.widgets.AddImageView;

public class LoadBitmapToImageTask extends AsyncTask<Object, Void, Bitmap> {

    private Activity mContext;
    public static LruImageCache imageCache = null;
    private int scaledDownSize = 200;
    private boolean canceled;
    private ImageView image;

    public LoadBitmapToImageTask(Activity mContext, ImageView image) {
        this.mContext = mContext;
        this.image = image;

        if (imageCache == null) {

            // Capacity is a tenth of the heap limit, in kilobytes, which is the unit LruImageCache
            // measures bitmaps in. For a 256 MB limit that is 268435456 * 0.10 / 1024 = 26214 KB.
            // The cache is created only on the first construction and is shared afterwards.
            final int memClass = (int) (Runtime.getRuntime().maxMemory() * 0.10 / (1024));
            imageCache = new LruImageCache(memClass);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(Object... params) {

        Log.parse("Gallery","Loading of the image and rotation is success: "+((int)params[0]<0)+" / "+params[0],"");


        // A negative position returns null without decoding anything, so the view is left
        // unchanged.
        if ((int) params[0] < 0) {
            return null;
        } else {

            // Both sides are requested at 200 pixels, so the image is loaded at thumbnail size
            // before it is rotated.
            Bitmap bitmap = AddImageView.decodeSampledBitmap(mContext, Uri.parse((String) params[1]), scaledDownSize, scaledDownSize);
            bitmap = GalleryUtils.rotateBitmap(bitmap, (String) params[1], "");


            if (bitmap != null) {
                Log.parse("Gallery","Loading of the image and rotation is success: ","");
                // Keyed by the URI string, so the same image can later be found by its URI.
                imageCache.addBitmapToMemoryCache(params[1], bitmap);
            } else {
                Log.parse("Gallery","Loading of the image and rotation is failure: ","");
            }


            return bitmap;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        Log.parse("Gallery", "Setting of the image resource  " + canceled+" "+" "+(bitmap!=null), "");
        if (!canceled) {
            if (bitmap!=null) {
                image.setImageBitmap(bitmap);
                Log.parse("Gallery", "Setting of the image resource is success ", "");
            }
        }

    }

    public void stop() {
        this.cancel(true);
        canceled = true;
        image.setImageBitmap(null);
    }

}
