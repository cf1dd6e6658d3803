package com.lanlelor.android.imagedownloader;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.RejectedExecutionException;

/**
 * Holds only the most recent task, so cancel() affects just the last download started.
 */
public class ImageDownloader {

    public BitmapDownloaderTask task;

    /**
     * The download function. It will send the request at the BitmapDownloaderTask
     *
     * @param url   - the url from which the task will be made
     * @param listener  - this interface will be set at away. It is mandatory to use an ImageDownloadStatus interface
     *                  because otherwise no status of the process will be given.
     * @param cx        - the context used
     * @param pos       - always send a position. Normally send the position of where the image should be placed
     * @param configurations - holds the sample size for resizing the bitmap (example 2 will make the bitmap to half the size)
     *                  and whether automatic scaling is used.
     *
     */
    public void download(String url, ImageDownloadListener listener, Activity cx, Object pos,
                         MyImageViewConfiguration configurations) {
        task = new BitmapDownloaderTask(cx, pos, configurations.sampleSize);
        task.setAutomaticScaling(configurations.automaticScaling);
        task.setImageDownloadStatus(listener);
        try {
            // From API 11 default execute is serial; the thread pool lets several downloads run in
            // parallel.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                task.execute(url);
            }
        } catch (RejectedExecutionException e) {

        }


    }

    public void cancel() {

        if(task!=null){
            task.cancelCurrentTask();
        }



    }


}
