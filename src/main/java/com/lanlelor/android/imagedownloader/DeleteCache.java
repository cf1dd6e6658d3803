/*
 * Runs StorageManager.deleteDirectory for the given activity and folder on an AsyncTask background
 * thread, which keeps the deletion off the UI thread.
 */
package com.lanlelor.android.imagedownloader;

import android.app.Activity;
import android.os.AsyncTask;

public class DeleteCache extends AsyncTask<Void, Void, Void> {

    public Activity mContext;
    public String folder;

    public DeleteCache(Activity context, String folder) {
        this.mContext = context;
        this.folder = folder;
    }

    @Override
    protected Void doInBackground(Void... params) {

        StorageManager.deleteDirectory(mContext, folder);
        return null;
    }

}
