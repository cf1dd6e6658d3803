/*
 * Downloads an image over HTTP on an AsyncTask background thread, decodes it into a bitmap and
 * reports the outcome to an ImageDownloadListener on the activity's UI thread. A caller builds the
 * task with an activity, a position object and a sample size, sets the scaling mode and the
 * listener, then executes it with the URL as the single parameter. Results go through
 * ImageDownloaded with the position echoed back and with null bitmaps on failure, and only when an
 * activity was given. cancelCurrentTask sets a flag that is checked before each network step and
 * again inside each posted callback.
 */
package com.lanlelor.android.imagedownloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The actual AsyncTask that will asynchronously download the image.
 */
public class BitmapDownloaderTask extends AsyncTask<String, Void, Void> {
    private Activity mContext;
    /**
     * Opaque value handed back unchanged in each callback, so the listener can tell which request
     * finished.
     */
    private Object pos;
    /**
     * Divisor for width and height, used only when automatic scaling is off; a value of 1 keeps
     * the decoded size.
     */
    private int sampleSize;
    private ImageDownloadListener imageDownloadStatus;
    /**
     * Set by cancelCurrentTask and checked before each network step and inside each posted UI
     * callback.
     */
    private boolean isCanceled = false;
    /**
     * When true, the image is fetched twice: once to read its width and once to decode it at a
     * power-of-two reduction.
     */
    private boolean automaticScaling = false;
    private boolean notifiedImageDownloadListener = false;


    public BitmapDownloaderTask(Activity mContext, Object pos, int sampleSize) {
        this.mContext = mContext;
        this.pos = pos;
        this.sampleSize = sampleSize;

    }

    public void setAutomaticScaling(boolean automaticScaling) {
        this.automaticScaling = automaticScaling;
    }

    /**
     * The flag is set and the listener cleared before the AsyncTask is cancelled. Callbacks
     * already posted to the UI thread then fail their checks and report nothing.
     */
    public void cancelCurrentTask() {
        this.isCanceled = true;
        imageDownloadStatus = null;
        this.cancel(true);
    }

    /**
     * Downloads the url and reports the result to the listener
     */
    @Override
    protected Void doInBackground(final String... params) {
        // A task cancelled before it starts skips the network entirely. Only the first parameter
        // is used as the URL.
        if (!isCanceled) {
            downloadBitmap(params[0]);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    public void setImageDownloadStatus(ImageDownloadListener imageDownloadStatus) {
        this.imageDownloadStatus = imageDownloadStatus;
    }

    /**
     * Returns the smallest power of two that brings the width to reqWidth or below, or 1 if the
     * width already fits; height is ignored. Example: width 4000 and reqWidth 1100 gives 4000/2 =
     * 2000, which is too wide, then 4000/4 = 1000, which fits, so the result is 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {

        int width = options.outWidth;
        int inSampleSize = 1;

        if (width > reqWidth) {

            // Store the downscaled ratio
            inSampleSize = 2;
            while (true) {

                if ((width / inSampleSize) <= reqWidth) {
                    break;
                }

                Log.i("", "the sampling is: " + (width / inSampleSize) + " " + reqWidth);

                inSampleSize *= 2;

            }
        }

        return inSampleSize;
    }


    public void downloadBitmap(final String url) {

        Log.i("", "Downloading the image:  with url " + url + " \n " + myUrlEncoder(url));

        // The URL is normalised first. If the HttpGet constructor rejects it, the listener gets a
        // failure with null bitmaps.
        final String encodedUrl = myUrlEncoder(url);
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        // Redirects are followed, so the status code checked below comes from the final response.
        HttpClientParams.setRedirecting(client.getParams(), true);
        final HttpGet getRequest;
        try {
            getRequest = new HttpGet(encodedUrl);
        } catch (final IllegalArgumentException e) {

            if (mContext != null) {

                mContext.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Checked on the UI thread because the task may be cancelled
                                // between posting this runnable and its running.
                                if (!isCanceled) {

                                    if (imageDownloadStatus != null) {
                                        imageDownloadStatus.ImageDownloaded(null, null, pos, url);
                                        notifiedImageDownloadListener =true ;
                                    }

                                }
                            }
                        });
            }

            return;
        }

        try {
            if (isCanceled) {
                return;
            }

        final HttpResponse response = client.execute(getRequest);
        final int statusCode = response.getStatusLine().getStatusCode();
        Log.i("status code", Integer.toString(statusCode));

        // Any status other than 200 counts as a failure and is reported with null bitmaps.
        if (statusCode != HttpStatus.SC_OK) {
            if (mContext != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCanceled) {
                            if (imageDownloadStatus != null) {
                                imageDownloadStatus.ImageDownloaded(null, null, pos, url);
                                notifiedImageDownloadListener =true ;
                            }
                        }
                    }
                });
            }
            return;
        }


            HttpEntity entity = response.getEntity();
            if (entity != null && !isCanceled) {


                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();
                        Log.i("", "Downloading the image: entity received " + System.currentTimeMillis());
                        if (isCanceled) {
                            return;
                        }

                        /*

                             Here is where the scaling  happens
                        */
                        final Bitmap bitmap;
                        final Bitmap setupBitmap;

                        // The first pass uses inJustDecodeBounds, which fills outWidth without
                        // allocating pixels. The sample size then aims for a width of at most 1100
                        // pixels.
                        if (automaticScaling) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(inputStream, null, options);
                            options.inSampleSize = calculateInSampleSize(options, 1100);
                            options.inJustDecodeBounds = false;
                            // A network stream cannot be rewound after the bounds pass. It is
                            // closed and the same request is executed again to get a fresh stream
                            // for the real decode.
                            inputStream.close();
                            HttpResponse response2 = client.execute(getRequest);
                            entity = response2.getEntity();
                            inputStream = entity.getContent();
                            if (isCanceled) {

                                return;
                            }

                            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                            // With automatic scaling, the sampled bitmap is passed to the listener
                            // as both the original and the setup bitmap.
                            setupBitmap = bitmap;

                        } else {
                            bitmap = BitmapFactory.decodeStream(inputStream);

                            // The full-size image is decoded and then resized by integer division.
                            // For example, 800x600 with sampleSize 2 becomes 400x300. The listener
                            // receives both the full bitmap and the resized one.
                            if (sampleSize != 1) {
                                setupBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() / sampleSize), (bitmap.getHeight() / sampleSize), true);
                            } else {
                                setupBitmap = bitmap;
                            }


                        }

                        Log.i("", "Downloading the image: decoded to bitmap " + System.currentTimeMillis());

                        if (mContext != null) {
                            mContext.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isCanceled) {

                                                if (imageDownloadStatus != null) {
                                                    imageDownloadStatus.ImageDownloaded(bitmap, setupBitmap, pos, url);
                                                    notifiedImageDownloadListener = true;
                                                }

                                            }
                                        }
                                    });
                        }

                        Log.i("", "Downloading the image: sent to listener " + System.currentTimeMillis());
                    } finally {
                        // Runs on every exit from the decode block, including the early returns on
                        // cancellation, so the stream is closed and the entity's remaining content
                        // is consumed.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }

        } catch (final Exception e) {
            // Could provide a more explicit error message for IOException or IllegalStateException
            getRequest.abort();
            // Unlike other paths, this notifies even when cancelled, unless the listener was
            // already cleared; nothing is sent without an activity.
            if (mContext != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (imageDownloadStatus != null) {
                            imageDownloadStatus.ImageDownloaded(null, null, pos, url);
                        }
                    }
                });
            }

            Log.w("ImageDownloader", "Error while retrieving bitmap from " + encodedUrl, e);
        } finally {
            // The client is closed on every path through this try block, including early returns
            // and errors.
            if (client != null) {
                client.close();
            }

        }
    }

    /**
     * First decodes any percent escapes, then escapes spaces and the listed characters again, so
     * an already encoded URL is not encoded twice. For example, "a%20b c" decodes to "a b c" and
     * becomes "a%20b%20c". A plus sign also decodes to a space, so "a+b" becomes "a%20b". If
     * decoding throws, an empty string is returned.
     */
    public String myUrlEncoder(String input) {
        try {
            input = URLDecoder.decode(input, "UTF-8");
            input = input.replaceAll(" ", "%20");
            input = input.replaceAll("\\[", "%5B");
            input = input.replaceAll("\\]", "%5D");
            input = input.replaceAll("\\{", "%7B");
            input = input.replaceAll("\\}", "%7D");
            input = input.replaceAll("\\|", "%7C");
            input = input.replaceAll("\\\\", "%5C");
            input = input.replaceAll("\\^", "%5E");
            input = input.replaceAll("\\~", "%7E");

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {

            e.printStackTrace();
            return "";
        }
        return input;
    }


}
