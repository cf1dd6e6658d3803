/*
 * Reads a decoded image's EXIF orientation from a file path or content uri and returns the bitmap
 * turned by that many degrees. If the orientation cannot be read, or the turned copy cannot be
 * allocated, the input comes back unchanged and the failure is reported under the given token.
 */
package com.lanlelor.android.gallery;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;

import java.io.InputStream;

/**
 * Turns decoded gallery and camera images upright, following their EXIF orientation.
 */
public class GalleryUtils {

    /**
     * path is a file path or a uri string. A null bitmap, or one without readable EXIF data, is
     * returned as it is; the token tags the report of a failure.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, String path, Object analyticsToken) {
        if (bitmap == null || path == null) return bitmap;
        int degrees;
        try {
            Uri uri = Uri.parse(path);
            ExifInterface exif;
            // A bare path parses with no scheme, so bare paths and file uris are read straight
            // from disk; content and other uris go through the content resolver.
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                exif = new ExifInterface(uri.getPath());
            } else {
                try (InputStream in = MyUtility.appContext.getContentResolver().openInputStream(uri)) {
                    if (in == null) return bitmap;
                    exif = new ExifInterface(in);
                }
            }
            degrees = exif.getRotationDegrees();
        } catch (Exception e) {
            Log.report("Gallery", "reading the image orientation failed: " + e.getMessage(), analyticsToken);
            return bitmap;
        }
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        try {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The input is recycled only when a new bitmap replaced it, so after a rotation only
            // the returned bitmap may be used; on out of memory the input is returned intact.
            if (rotated != bitmap) bitmap.recycle();
            return rotated;
        } catch (OutOfMemoryError e) {
            Log.report("Gallery", "rotating the image ran out of memory", analyticsToken);
            return bitmap;
        }
    }
}
