/*
 * Returns an app-private directory for the given name; Context.getDir creates it when it is
 * missing, and MyUtility.appContext must be set before the first call.
 */
package com.lanlelor.android.media;

import android.content.Context;
import android.content.ContextWrapper;

import com.lanlelor.android.utils.MyUtility;

import java.io.File;

/**
 * Where the recorder keeps its files: one app-private folder per name (e.g.
 * Constants.PRIMARY_RECORDINGS_FOLDER), created on first use.
 */
public class RecorderFileHandler {

    public static File getFolder(String folder) {
        return new ContextWrapper(MyUtility.appContext).getDir(folder, Context.MODE_PRIVATE);
    }
}
