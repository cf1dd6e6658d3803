/*
 * A background task that encodes a bitmap as PNG at quality 100 and writes the bytes to the disk
 * cache file named by the configuration. If the bitmap is null or recycled, the byte array is
 * empty and StorageManager writes no file. I/O errors are printed, not rethrown.
 */
package com.lanlelor.android.imagedownloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SaveImageToCache extends AsyncTask<Void, Void, Void> {

    private Bitmap bitmapImage;
    private Activity mContext;
    /**
     * Held by reference, so the identifier and folder are read when the task runs, not when it is
     * created.
     */
    private MyImageViewConfiguration configuration;




    public SaveImageToCache(Activity context, MyImageViewConfiguration configuration, Bitmap bitmapimage) {
        mContext = context;
        this.configuration    = configuration;

        bitmapImage = bitmapimage;

    }


    @Override
    protected Void doInBackground(Void... params) {
        try {

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            if(bitmapImage!=null && !bitmapImage.isRecycled()){
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            }

            byte[] png_data = outStream.toByteArray();

            StorageManager.saveToInternalSorage(mContext,configuration.identifier,configuration.imageExtension,configuration.folderName,png_data);


        } catch (IOException e) {

            e.printStackTrace();

        }

        catch (IllegalStateException exception)
        {


        }
        return null;
    }
}
