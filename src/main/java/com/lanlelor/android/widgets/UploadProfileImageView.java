/*
 * A round profile-image view that lets the user pick a picture from the in-app gallery or the
 * camera, crops it to a square and shows a downscaled bitmap. A tap, once enableClick attaches the
 * listener, checks storage permission and then shows the chooser dialog. Results arrive through
 * onActivityResult, which the hosting Activity must forward. Gallery and camera results go on to
 * the cropper, and the crop result is decoded by setImageUri. hasImage records whether a picture
 * has been set.
 */
package com.lanlelor.android.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.gallery.GalleryActivity;
import com.lanlelor.android.gallery.GallerySelectEnum;
import com.lanlelor.android.gallery.MediaObject;
import com.lanlelor.android.images.MYRoundedImageView;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PermissionUtils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.util.ArrayList;

public class UploadProfileImageView extends MYRoundedImageView {
    private Context context2;

    /**
     * Set true only after a bitmap has been put into the view; nothing here sets it back to false.
     */
    public boolean hasImage = false;

    public UploadProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context2 = context;
    }

    /**
     * Returns a power of two. For example, width 1000 and reqWidth 300: 1000/2 = 500 is too wide,
     * 1000/4 = 250 fits, so the result is 4. If the width already fits, the result is 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        // Raw width of image
        int width = options.outWidth;

        int inSampleSize = 1;

        if (width > reqWidth) {

            // Double the sample size until the sampled width no longer
            // exceeds the requested width.
            for (int i = 2; ; ) {
                int sampling = width / i;
                if (sampling <= reqWidth) {
                    inSampleSize = i;
                    break;
                }

                Log.d("", "the sampling is: " + sampling + " " + reqWidth);
                i *= 2;

            }
        }

        return inSampleSize;
    }

    /**
     * Locks the crop to 1:1. The cropper reports back to the Activity under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE, handled in onActivityResult.
     */
    private void startCrop(Uri imageUri) {
        CropImage.activity(imageUri)
                .setAspectRatio(1, 1)
                .setCropMenuCropButtonIcon(R.drawable.baseline_done_outline_white_36)
                .start((Activity) context2);
    }

    /**
     * Asks the gallery for at most one image, using request code 101, which onActivityResult
     * matches.
     */
    public void openGallery() {
        Intent intent = new Intent(context2, GalleryActivity.class);
        intent.putExtra(Constants.GALLERY_MAX_COUNT, 1);
        intent.putExtra(Constants.GALLERY_SELECT_TYPE, GallerySelectEnum.Images);
        ((Activity) context2).startActivityForResult(intent, 101);
    }

    /**
     * Not active until enableClick sets it. Without storage permission it only requests it (code
     * 117), and the chooser is not shown on that tap.
     */
    public DegradeAlphaTouchListener touchListener = new DegradeAlphaTouchListener() {
        @Override
        public void viewIsClicked(View v) {
            super.viewIsClicked(v);

            if (PermissionUtils.hasStoragePermission(((Activity) context2))){
                showPickerDialog();
            }else {
                PermissionUtils.requestStoragePermission(((Activity) context2), 117);
            }

        }
    };

    public void enableClick() {
        setOnTouchListener(touchListener);
    }

    /**
     * 0 is RESULT_CANCELED, so a cancelled gallery, camera or crop result changes nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 0) {
            return;

        }

        Uri mCameraUri = null;

        switch (requestCode) {

            // picked from the gallery
            case 101:
                {
                    // Only the first selected media item is used; its path is parsed as a Uri and
                    // sent to the cropper.
                    if (data.getParcelableArrayListExtra("selected") != null) {
                        ArrayList selectedMap = data.getParcelableArrayListExtra("selected");
                        if (selectedMap != null && selectedMap.size() > 0) {
                            startCrop(Uri.parse(((MediaObject) selectedMap.get(0)).path));
                        }
                    }
                }
                break;

            // taken with the camera
            case 100:
                if (resultCode == Activity.RESULT_OK) {

                    // When storage is mounted, launchIntent passed this same file as EXTRA_OUTPUT,
                    // so the photo is read back from the rebuilt path.
                    if (MyUtility.isExternalStorageMounted()) {

                        // store the large file path
                        mCameraUri = MyUtility.getFileUri(context2, new File(MyUtility.getPictureFilePath(context2, Constants.ALBUM_NAME, Constants.IMAGE_NAME)));
                        startCrop(mCameraUri);
                    } else {
                        // Otherwise it uses the returned Uri, or shows the bitmap from the "data"
                        // extra directly without cropping.
                        mCameraUri = data.getData();
                        if (mCameraUri != null) {
                            startCrop(mCameraUri);
                        } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                            hasImage = true;
                            setImageBitmap((Bitmap) data.getExtras().get("data"));
                        }
                    }
                }
                break;

            case com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:

                if (resultCode == Activity.RESULT_OK) {

                    // The cropper's output file path is decoded and shown by setImageUri.
                    String stringUri = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data).getUri().getPath();

                    setImageUri(stringUri);


                }

                break;
        }
    }

    public void showPickerDialog() {

        final CharSequence[] items = {context2.getString(R.string.upload_choose_from_gallery),
                context2.getString(R.string.upload_take_picture)};

        AlertDialog.Builder builder = new AlertDialog.Builder(context2);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the gallery and item 1 is the camera, matching the order of items
                // above.
                if (which == 0) {
                    openGallery();
                } else {
                    launchIntent(MediaStore.ACTION_IMAGE_CAPTURE, 100, Constants.IMAGE_NAME, Constants.ALBUM_NAME);
                }
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * flag becomes the request code. The camera path in onActivityResult expects 100 with the same
     * album and image names used here.
     */
    public void launchIntent(String action, int flag, String imageName, String albumName) {

        // fire the capture intent
        Intent camera = new Intent(action);

        if (MyUtility.isExternalStorageMounted()) {
            camera.putExtra(MediaStore.EXTRA_OUTPUT, MyUtility.getFileUri(context2, new File(MyUtility.getPictureFilePath(context2, albumName, imageName))));
        }

        camera.putExtra("return-data", true);
        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ((Activity) context2).startActivityForResult(camera, flag);

    }

    public void setImageUri(String uriPath) {

        // A null or empty path returns early, leaving the current image and hasImage unchanged.
        if (uriPath == null || uriPath.length() == 0) {
            return;
        }

        BitmapFactory.Options o = new BitmapFactory.Options();


        // A bounds-only decode fills outWidth without allocating pixels, so the sample size can be
        // chosen before the real decode.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uriPath, o);

        int sampleSize = 1;
        // Subsampling happens only on screens denser than 1. The target width is 150
        // density-scaled pixels, for example 300 px at density 2.
        if (MyUtility.getScreenDensity() > 1) {
            sampleSize = calculateInSampleSize(o, (int) (MyUtility.getScreenDensity() * 150));
        }

        o.inJustDecodeBounds = false;
        o.inSampleSize = sampleSize;
        // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4 and drops alpha.
        o.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap scaledBitmap = BitmapFactory.decodeFile(uriPath, o);

        hasImage = true;
        //display the small pic.
        setImageBitmap(scaledBitmap);
    }


}
