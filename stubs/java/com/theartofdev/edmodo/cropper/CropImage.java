// Stand-in for Android-Image-Cropper's CropImage (com.theartofdev.edmodo.cropper), written from
// the app's callers (AddImageView, UploadProfileImageView, AttachMediaView). The library's crop
// screen is not in the app's manifest, so the stand-in crops without a screen: the picked image is
// cut to the largest centred rectangle of the asked aspect ratio (the whole image when none is
// asked), saved as a JPEG in the cache directory, and its file Uri is handed back to the
// activity's onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE, as the crop screen would.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    private static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
    private static final String CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT),
                (Exception) data.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private int aspectRatioX;
        private int aspectRatioY;
        private int cropMenuCropButtonIcon;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        /**
         * The icon is kept but shown nowhere; the library puts it on its crop screen's menu
         * button.
         */
        public ActivityBuilder setCropMenuCropButtonIcon(int drawableResource) {
            this.cropMenuCropButtonIcon = drawableResource;
            return this;
        }

        /**
         * The crop runs at once on the calling thread before this returns; the library instead
         * opens its crop screen with startActivityForResult.
         */
        public void start(Activity activity) {
            Intent data = new Intent();
            int resultCode;
            try {
                data.putExtra(CROP_IMAGE_EXTRA_RESULT, crop(activity));
                resultCode = Activity.RESULT_OK;
            } catch (Exception e) {
                data.putExtra(CROP_IMAGE_EXTRA_ERROR, e);
                resultCode = CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE;
            }
            final int code = resultCode;
            new Handler(Looper.getMainLooper()).post(() -> deliver(activity, code, data));
        }

        private Uri crop(Activity activity) throws Exception {
            Bitmap bitmap;
            try (InputStream in = activity.getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) throw new IllegalArgumentException("Failed to load sampled bitmap: " + source);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (aspectRatioX > 0 && aspectRatioY > 0) {
                if ((long) width * aspectRatioY > (long) height * aspectRatioX) {
                    width = (int) ((long) height * aspectRatioX / aspectRatioY);
                } else {
                    height = (int) ((long) width * aspectRatioY / aspectRatioX);
                }
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                    (bitmap.getHeight() - height) / 2, Math.max(width, 1), Math.max(height, 1));
            File file = new File(activity.getCacheDir(), "cropped" + System.currentTimeMillis() + ".jpg");
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            try (OutputStream out = new FileOutputStream(file)) {
                jpeg.writeTo(out);
            }
            return Uri.fromFile(file);
        }

        private static void deliver(Activity activity, int resultCode, Intent data) {
            for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, CROP_IMAGE_ACTIVITY_REQUEST_CODE, resultCode, data);
                    return;
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /**
         * Only the Uri can be read; the library's result also gives the error, original Uri and
         * crop rectangle.
         */
        public Uri getUri() {
            return uri;
        }
    }
}
