package com.lanlelor.android.imagedownloader;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

public class MyImageScaler {

    /**
     * Fits the longer side of the bitmap to the view; for example, a 400x200 bitmap in a 100-wide
     * view becomes 100x50.
     */
    public static Bitmap getScaledBitmapToAspectRatio(Bitmap bm, ImageView imageView) {
        // Getting the current desired height and width for the imageView
        float desiredWidth = imageView.getWidth();
        float desiredHeight = imageView.getHeight();
        // This will hold the new Width and Height respectively for the imageView
        float newWidth = 0;
        float newHeight = 0;

        float currentBitmapWidth = bm.getWidth();
        float currentBitmapHeight = bm.getHeight();
        // Getting the new desired width if necessary
        if (currentBitmapWidth > currentBitmapHeight) {
            newWidth = desiredWidth;
            newHeight = (desiredWidth / currentBitmapWidth) * currentBitmapHeight;
        } else {
            newHeight = desiredHeight;
            newWidth = (desiredHeight / currentBitmapHeight) * currentBitmapWidth;
        }
        Log.i("", "the scaled bitmap is: " + newWidth + " " + newHeight + " " + currentBitmapWidth + " p " + newWidth + " height" + desiredHeight + " y " + currentBitmapHeight);

         // Scale the bitmap to the new size, unless it has already been recycled
        Bitmap resized = null;

        // Returns null for a recycled bitmap; callers must handle that. A view not yet laid out
        // has zero size, so each side is kept at least one pixel.
        if(!bm.isRecycled()){
               resized =  Bitmap.createScaledBitmap(bm, Math.max(1, (int) newWidth), Math.max(1, (int) newHeight), false);
        }


        return resized;
    }


}
