/*
 * Loads a stored image file on a background thread and passes the decoded bitmap to an
 * ImageDownloadListener along with the configuration's identifier. The file is found from the
 * configuration's identifier, extension and folder name. It is read fully into memory off the UI
 * thread, then decoded on the UI thread with the configured sample size. If reading fails, the
 * stack trace is printed and the listener is never called.
 */
package com.lanlelor.android.imagedownloader;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GetImageFromCache extends AsyncTask<Void, Void, Void> {

    private Activity mContext;
    private MyImageViewConfiguration configurations;
    private ImageDownloadListener listener;

    public GetImageFromCache(Activity context, MyImageViewConfiguration configurations,
                             ImageDownloadListener listener) {
        this.mContext = context;
        this.listener = listener;
        this.configurations = configurations;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs on the UI thread, so this raises that thread's priority. The worker
        // thread is raised separately in doInBackground.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = configurations.sampleSize;
        options.inPurgeable = true;

        try {
            File image = null;

            image = StorageManager.loadFileFromStorage(mContext, configurations.identifier,
                    configurations.imageExtension, configurations.folderName);

            // The buffer is sized to the file length and filled by a single read call.
            byte[] imageToByte = new byte[(int) image.length()];
            FileInputStream inputStream = new FileInputStream(image);
            inputStream.read(imageToByte);
            inputStream.close();
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Decoding happens here on the UI thread. The sample size shrinks both sides,
                    // so a value of 2 halves the width and the height.
                    listener.ImageLoadedFromCache(
                            BitmapFactory.decodeByteArray(imageToByte, 0, imageToByte.length, options), configurations.identifier);
                }
            });

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
