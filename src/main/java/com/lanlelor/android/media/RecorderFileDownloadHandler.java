/*
 * Fetches a recording into the file handler's path, either from an archive URL through
 * DownloadTask or from a ParseFile, and reports progress, completion and failure to one
 * FileDownloadCallBack. An archive 404 falls back to Parse, and a Parse error retries as described
 * on download. Once cancel has run, results and progress that arrive later are dropped, so the
 * instance reports nothing further.
 */
package com.lanlelor.android.media;

import android.content.Context;

import com.lanlelor.android.service.AsyncTaskMethodsListener;
import com.lanlelor.android.service.DownloadTask;
import com.lanlelor.android.utils.Log;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ProgressCallback;

import java.io.FileOutputStream;
import java.io.IOException;

public class RecorderFileDownloadHandler {

    private FileDownloadCallBack callback;
    private  DownloadTask downloadTask;
    private ParseFile parseFile;
    private boolean cancelled = false;

    public RecorderFileDownloadHandler(FileDownloadCallBack callback) {
        this.callback = callback;
    }

    /**
     * Downloads from Parse, ignoring results after cancel(). On error it retries, either from
     * Parse once more when the archive path is null (the retry passes ""), or from the archive
     * with no Parse fallback.
     */
    public void download(final Context context, final ParseFile parseFile, final String archivePath, final RecorderFileHandler fileHandler) {
        this.parseFile = parseFile;

        if (parseFile != null) {
            parseFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] bytes, ParseException e) {
                    Log.debug("File","file downloaded from parse "+e);
                    // The check comes before writing, so a cancelled Parse fetch does not
                    // overwrite the file.
                    if(cancelled) return;
                    Log.debug("File","file downloaded from parse after ");
                    try {
                        if (e == null) {
                            // The bytes are written before onDownloadComplete because the callback
                            // reads the duration from that file.
                            writeFile(bytes, fileHandler.getFilePath());
                            callback.onDownloadComplete();
                        } else {
                            Log.debug("File","file downloaded from parse "+e.getCode()+" "+e.getMessage());
                            // Failure is reported before the retry, so the listener may go idle
                            // first and then receive onDownloadComplete when the retry succeeds.
                            callback.onDownloadFailed();
                            if (archivePath == null)
                                download(context, parseFile, "", fileHandler);
                            else if (!archivePath.equals(""))
                                downloadFromArchive(context, archivePath, null,fileHandler);
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        Log.debug("File","file downloaded from parse error e "+e1.getMessage());
                        callback.onDownloadFailed();

                    }
                }
            }, new ProgressCallback() {
                @Override
                public void done(Integer integer) {
                    if(cancelled) return;
                    callback.onDownloadProgress(integer);
                }
            });
        }
    }

    public void downloadFromArchive(final Context context, final String archivePath, final ParseFile parseFile, final RecorderFileHandler fileHandler) {
        // The previous archive task is stopped so two tasks do not write the same file.
        if (downloadTask != null) {
            downloadTask.setStopped(true);
            downloadTask.cancel(true);
        }

        // DownloadTask writes straight to the file path, so a 200 result means the file is already
        // in place.
        downloadTask = new DownloadTask(context, fileHandler.getFilePath());
        downloadTask.setNotifyProgress(true);
        downloadTask.setListener(new AsyncTaskMethodsListener() {
            @Override
            public void onArchiveResult(int i) {
                Log.debug("File","file downloaded from archive "+i);
                if(cancelled) return;
                Log.debug("File","file downloaded from archive after"+i);
                if (i == 200) {
                    callback.onDownloadComplete();
                } else if(i == 404) {
                    // The Parse fallback passes a null archive path, so a Parse error retries
                    // Parse once more and then stops. Without a Parse file, a 404 reports nothing
                    // to the callback.
                    if (parseFile != null)
                        download(context, parseFile, null, fileHandler);
                } else {
                    callback.onDownloadFailed();
                }
            }

            @Override
            public void onArchiveProgress(int i) {
                if(cancelled) return;
                callback.onDownloadProgress(i);
            }

            @Override
            public void onArchiveCancelled() {

            }
        });
        downloadTask.execute(new String[]{archivePath});
    }

    public void cancel() {
        // The flag is set first, so callbacks that arrive while the tasks wind down are ignored.
        cancelled = true;
        if(downloadTask != null)
            downloadTask.cancel(true);
        if (parseFile != null) {
            parseFile.cancel();
        }
    }

    /**
     * Replaces the whole contents of path with the given bytes.
     */
    public void writeFile(byte[] bytes, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        out.write(bytes);
        out.close();
    }
}
