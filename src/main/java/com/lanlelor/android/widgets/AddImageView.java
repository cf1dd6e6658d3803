/*
 * Manages one of three image slots. The user picks an image from the gallery or the camera, with a
 * permission check and a crop step, or the image is loaded from a URL through Glide. The resulting
 * bitmap is kept in the hosting activity's shared media list at the slot's index. The slot comes
 * from setId. The context is cast to Activity and MediaSelectionParentActivity, and loadFromPath
 * also casts it to GeneralActivity. Camera and crop results reach the widget only through
 * handleActivityResult.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lanlelor.android.basirly.GeneralActivity;
import com.lanlelor.android.basirly.MediaSelectionParentActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.gallery.GalleryActivity;
import com.lanlelor.android.gallery.GallerySelectEnum;
import com.lanlelor.android.gallery.GalleryUtils;
import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.images.MYRoundedImageView;
import com.lanlelor.android.raw.AddImageEnum;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PermissionUtils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileNotFoundException;

public class AddImageView extends RelativeLayout {
    /**
     * Static, so all instances share one value; it is used as both the requested width and height
     * when sampling.
     */
    public static int maxImageSize = 800;
    /**
     * When true, applyBitmapState returns before it shows the remove button.
     */
    public boolean locked = false;
    /**
     * Set by loadImage and cleared by the Glide listener; setBitmap reads it to hide the spinner
     * when a local image arrives during a network load.
     */
    public boolean loading = false;
    /**
     * True only after a Glide load succeeds; setBitmap sets it back to false.
     */
    boolean loaded = false;
    private float dimmedAlpha = 0.4f;
    private ImageView plusImage;
    private ImageView removeImage;
    private MYRoundedImageView imageHolder;
    private RoundedImageView imagePlaceHolder;
    private ProgressBar loader;
    /**
     * Cast to Activity, MediaSelectionParentActivity or GeneralActivity throughout, so a host of
     * another type causes a ClassCastException.
     */
    private Context context;
    /**
     * When false, putBitmapAt and recycleBitmap drop list entries without calling recycle on them.
     */
    public boolean recycleEnabled = true;
    /**
     * Maps to list index 0, 1 or 2; while it is null, the slot-indexed methods change nothing in
     * the list.
     */
    private AddImageEnum imageSlot;
    //TOUCH LISTENERS
    public DegradeAlphaTouchListener touchListener = new DegradeAlphaTouchListener(){

        @Override
        public void viewIsClicked(View view) {
            super.viewIsClicked(view);
            // Without image permissions, a tap only requests them with code 116; nothing here
            // calls onAddClicked after they are granted.
            if(PermissionUtils.hasImagePermissions((Activity)context)){

                onAddClicked();
            }else{
                PermissionUtils.requestImagePermissions((Activity)context , 116);
            }

        }
    };



    public AddImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }


    /**
     * Samples only when the image is larger than requested in either dimension, and takes the
     * factor from the shorter side. Example: 4000x3000 against 800x800 has width > height, so
     * round(3000/800) = round(3.75) = 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (  height > reqHeight ||  width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth );
            }

        }
        return inSampleSize;
    }


    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            // The first pass, with inJustDecodeBounds set, fills only outWidth and outHeight. The
            // URI is opened again for the real decode because the first stream has already been
            // read. On FileNotFoundException the result stays null.
            BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return bitmap;
    }


    private void startCrop(Uri imageUri) {
        CropImage.activity(imageUri)
                .setCropMenuCropButtonIcon(R.drawable.baseline_done_outline_white_36)
                .start((Activity)context);
    }


    public void loadFromPath(String path){
        // Decodes through the content resolver, so the path must parse to an openable URI. The
        // bitmap then goes through GalleryUtils.rotateBitmap with the same path. The null checks
        // are only reported before setBitmap stores the bitmap.
        Bitmap bitmap = decodeSampledBitmap(context, Uri.parse(path), maxImageSize, maxImageSize);
        Log.report("ImageUpload", "is the bitmap null after decoding " + (bitmap == null) , ((GeneralActivity)context).getAnalyticsToken());
        bitmap = GalleryUtils.rotateBitmap(bitmap, path, ((GeneralActivity)context).getAnalyticsToken());
        Log.report("ImageUpload", "is the bitmap null after rotation " + (bitmap == null) , ((GeneralActivity)context).getAnalyticsToken());
        setBitmap(bitmap);
    }

    public void openGallery(){
        Intent intent = new Intent(context , GalleryActivity.class);


        // Caps how many gallery images may be picked, by slot and by how many entries the shared
        // list already holds. For ImageOne, a size of 0 or 1 gives 3, a size of 2 gives 2 and more
        // gives 1. For ImageTwo, a size up to 2 gives 2, otherwise 1. ImageThree always gets 1.
        int used = 0;
        if(imageSlot == AddImageEnum.ImageOne){

            if(((MediaSelectionParentActivity)context).getMediaList().size()<=1)
                used = 3;
            else if(((MediaSelectionParentActivity)context).getMediaList().size()==2)
                used = 2;
            else
                used = 1;

        }else if(imageSlot == AddImageEnum.ImageTwo){

            if (((MediaSelectionParentActivity) context).getMediaList().size() <= 2)
                used = 2;
            else
                used = 1;
        }else if(imageSlot == AddImageEnum.ImageThree){
            used = 1;
        }

        // the selection limit is only passed for a known slot
        if (used > 0)
            intent.putExtra(Constants.EXTRA_MAX_SELECTION , used);
        // handleActivityResult here has no branch for request code 101.
        intent.putExtra(Constants.EXTRA_SELECT_TYPE , GallerySelectEnum.Images);
        ((Activity)context).startActivityForResult(intent , 101);
    }


    public MYRoundedImageView getImageHolder() {
        return imageHolder;
    }
    public RoundedImageView getImagePlaceHolder() {
        return imagePlaceHolder;
    }

    public void clearImage(){
        // Leaves the view with no touch listener, so taps do nothing until setIdleState or
        // applyBitmapState attaches touchListener again; initView calls this, so a new view starts
        // untappable.
        plusImage.setAlpha(dimmedAlpha);
        removeImage.setVisibility(View.GONE);
        removeImage.setOnTouchListener(null);
        imageHolder.setImageBitmap(null);
        this.setOnTouchListener(null);
    }


    public void onAddClicked()
    {
        ((MediaSelectionParentActivity)context).setSelectedImageType(imageSlot);
        showImageSourceDialog();
    }


    public void setIdleState()
    {
        plusImage.setAlpha(1f);
        removeImage.setVisibility(View.GONE);
        removeImage.setOnTouchListener(null);

        this.setOnTouchListener(touchListener);
    }


    /**
     * Used by the Glide listener. Unlike setBitmap, it goes through replaceBitmapAt, which does
     * not recycle the old entry, and it ends with onMediaSelectionFinished instead of syncSlots.
     * The list must already hold the slot index, which loadImage ensures through ensureSlots.
     */
    public void storeBitmap(Bitmap bitmap){
        if(imageSlot == AddImageEnum.ImageOne){
            replaceBitmapAt(0, bitmap);
        }else if(imageSlot == AddImageEnum.ImageTwo){
            replaceBitmapAt(1 , bitmap);
        }else if(imageSlot == AddImageEnum.ImageThree){
            replaceBitmapAt(2 , bitmap);
        }
        applyBitmapState(bitmap);
        ((MediaSelectionParentActivity)context).onMediaSelectionFinished();
    }


    public void initView() {

        View.inflate(context, R.layout.widget_add_image, this);
        plusImage = (ImageView) findViewById(R.id.add_image_plus);
        removeImage = (ImageView) findViewById(R.id.add_image_x);
        imageHolder = (MYRoundedImageView) findViewById(R.id.add_image_holder);
        imagePlaceHolder = (RoundedImageView) findViewById(R.id.add_image_place_holder);
        loader = (ProgressBar) findViewById(R.id.request_image_loader);
        loader.setVisibility(View.GONE);
        // Tints the spinner white by multiplying its drawable's colours.
        loader.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(context, android.R.color.white),
                android.graphics.PorterDuff.Mode.MULTIPLY
        );
        clearImage();
    }


    /**
     * Removing and then adding at the same index keeps the list size and the other slots'
     * positions. The index must be below the current size, and the old bitmap is not recycled.
     */
    public void replaceBitmapAt(int index , Bitmap bitmap){
        ((MediaSelectionParentActivity)context).getMediaList().remove(index);
        ((MediaSelectionParentActivity)context).getMediaList().add(index , bitmap);
    }
    /**
     * Adds three null placeholders only when the list is empty, so indices 0 to 2 exist for
     * replaceBitmapAt; a partly filled list is left as it is.
     */
    public void ensureSlots(){
        if(((MediaSelectionParentActivity)context).getMediaList().isEmpty()){
            ((MediaSelectionParentActivity)context).getMediaList().add(null);
            ((MediaSelectionParentActivity)context).getMediaList().add(null);
            ((MediaSelectionParentActivity)context).getMediaList().add(null);
        }
    }

    private final RequestListener glideListener = new RequestListener<Drawable>(){
        // Both callbacks return false, so Glide still sets the drawable into imageHolder or runs
        // the error request.
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            // A failure hides the spinner and brings the plus icon back, and loaded stays false.
            loading = false;
            loader.setVisibility(View.GONE);
            plusImage.setVisibility(View.VISIBLE);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            loading = false;
            loader.setVisibility(View.GONE);
            plusImage.setVisibility(View.VISIBLE);
            loaded = true;

            // The cast assumes Glide delivered a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();

            storeBitmap(bitmap);
            return false;
        }
    };

    public void loadImage(String URL , String fallbackUrl){

        loading = true;
        ensureSlots();
        loader.setVisibility(View.VISIBLE);
        plusImage.setVisibility(View.GONE);
        // SIZE_ORIGINAL loads at full resolution instead of at imageHolder's size. If the first
        // URL fails, onLoadFailed runs at once, hiding the spinner. The error request then loads
        // fallbackUrl with the same listener, so either success ends in storeBitmap.
        GlideApp.with(context)
                .load(URL)
                .override(Target.SIZE_ORIGINAL)
                .listener(glideListener)
                .error(
                        GlideApp.with(context).load(fallbackUrl).override(Target.SIZE_ORIGINAL).listener(glideListener)
                )
                .into(imageHolder);

    }


    public void handleActivityResult(int requestCode, int resultCode, Intent data){
        // A cancelled result ends here for every request code.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode)
        {
            // crop result
            case 203:
                if (resultCode == Activity.RESULT_OK) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);

                    // Passes the file path of the cropped result's URI, which setImageUri decodes
                    // straight from disk.
                    setImageUri(result.getUri().getPath());
                }
                break;
            // camera result
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    // Matches launchCamera. With storage mounted, the photo was written to the
                    // fixed path given as EXTRA_OUTPUT, so it is read from there. Otherwise the
                    // returned intent's data URI is cropped, and a null intent does nothing.
                    if (MyUtility.isExternalStorageMounted()) {
                        Uri imageUri;

                        File file = new File(MyUtility.getPictureFilePath(context ,
                                Constants.IMAGE_FOLDER, Constants.IMAGE_NAME));
                        imageUri = MyUtility.getFileUri(context, file);
                        startCrop(imageUri);
                    } else {
                        if (data != null) {
                            startCrop(data.getData());
                        }
                    }
                }
                break;
        }

    }


    public void recycleBitmap()
    {
        // Removes the slot's entry instead of setting it to null, so later slots shift down one
        // index; removing ImageOne from [a, b, c] leaves [b, c]. The bitmap is recycled first if
        // it is present and recycleEnabled is true.
        if(imageSlot == AddImageEnum.ImageOne){
            if(((MediaSelectionParentActivity)context).getMediaList().get(0) != null && recycleEnabled){
                ((Bitmap) ((MediaSelectionParentActivity)context).getMediaList().get(0)).recycle();
            }
            ((MediaSelectionParentActivity)context).getMediaList().remove(0);
        }else if(imageSlot == AddImageEnum.ImageTwo){
            if(((MediaSelectionParentActivity)context).getMediaList().get(1) != null && recycleEnabled){
                ((Bitmap) ((MediaSelectionParentActivity)context).getMediaList().get(1)).recycle();
            }
            ((MediaSelectionParentActivity)context).getMediaList().remove(1);
        }else if(imageSlot == AddImageEnum.ImageThree){
            if(((MediaSelectionParentActivity)context).getMediaList().get(2) != null && recycleEnabled){
                ((Bitmap) ((MediaSelectionParentActivity)context).getMediaList().get(2)).recycle();
            }
            ((MediaSelectionParentActivity)context).getMediaList().remove(2);
        }

    }


    public void setBitmap(Bitmap bitmap){
        // Hides the spinner if a network load was running, but leaves loading as it is.
        if(loading){
            loader.setVisibility(View.GONE);
            plusImage.setVisibility(View.VISIBLE);
        }
        // A local bitmap takes the place of any Glide result, so isNotLoaded returns true again.
        loaded = false;
        if(imageSlot == AddImageEnum.ImageOne){
            putBitmapAt(0, bitmap);

        }else if(imageSlot == AddImageEnum.ImageTwo){
            putBitmapAt(1, bitmap);

        }else if(imageSlot == AddImageEnum.ImageThree){
            putBitmapAt(2, bitmap);

        }
        applyBitmapState(bitmap);
        // Reports the slot to the activity and calls onMediaSelectionStarted.
        syncSlots();
    }


    /**
     * An overload with an enum parameter, so the integer id set by View.setId(int) is not changed.
     */
    public void setId(AddImageEnum imageEnum){
        imageSlot = imageEnum;
    }


    public void setImageUri(String path) {

        if (path != null && path.length() != 0) {
            int inSampleSize = 1;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Downsamples only on screens with a density above 1; otherwise the image decodes at
            // full size.
            if(MyUtility.getScreenDensity() > 1)
                inSampleSize =  calculateInSampleSize(options, maxImageSize , maxImageSize);
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            setBitmap(bitmap);
        }


    }

    /**
     * Appends when index equals the list size. Otherwise it recycles the existing bitmap (when
     * present and recycleEnabled is true) and replaces it in place. With two entries, index 2
     * appends and index 1 replaces the second; an index beyond the size throws
     * IndexOutOfBoundsException.
     */
    public void putBitmapAt(int index , Bitmap bitmap){

        if(index == ((MediaSelectionParentActivity)context).getMediaList().size()){
            ((MediaSelectionParentActivity)context).getMediaList().add(index, bitmap);
        }else{

            if(((MediaSelectionParentActivity)context).getMediaList().get(index) != null && recycleEnabled){
                ((Bitmap)((MediaSelectionParentActivity)context).getMediaList().get(index)).recycle();
            }
            ((MediaSelectionParentActivity)context).getMediaList().remove(index);
            ((MediaSelectionParentActivity)context).getMediaList().add(index, bitmap);
        }

    }


    public boolean isNotLoaded(){
        return !loaded;
    }


    public void showImageSourceDialog() {
        String[] options = {context.getString(R.string.upload_choose_from_gallery ) , context.getString(R.string.upload_take_picture)};
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Item 0 opens the gallery. Any other item starts the camera with request code
                // 100, which handleActivityResult handles; without a camera that choice does
                // nothing.
                switch (which) {
                    case 0:

                        openGallery();

                        break;
                    default:

                        if (MyUtility.hasCamera()) {
                            launchCamera(MediaStore.ACTION_IMAGE_CAPTURE, 100,
                                    Constants.IMAGE_NAME,Constants.IMAGE_FOLDER);
                        }
                        break;

                }
            }
        });

        Dialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
    public void applyBitmapState(Bitmap bitmap){
        plusImage.setAlpha(1f);
        // The tap listener comes back even when a bitmap is set, so the user can pick again.
        this.setOnTouchListener(touchListener);

        // A locked slot keeps its tap listener but never gets a remove button.
        if(locked)
            return;
        if(bitmap != null){
            removeImage.setVisibility(View.VISIBLE);
            removeImage.setOnTouchListener(new DegradeAlphaTouchListener(){

                @Override
                public void viewIsClicked(View view) {
                    super.viewIsClicked(view);
                    // The display is cleared before recycleBitmap recycles the bitmap, and
                    // syncSlots then reports the change.
                    imageHolder.setImageBitmap(null);
                    clearImage();
                    recycleBitmap();
                    syncSlots();
                }
            });
        }
    }

    public void launchCamera(String intentAction, int requestType, String photoName,String folder) {
        Intent intent = new Intent(intentAction);
        File file;

        // EXTRA_OUTPUT is set only when external storage is mounted, which is the same test
        // handleActivityResult uses to decide where to read the photo.
        if (MyUtility.isExternalStorageMounted()) {
            file = new File(MyUtility.getPictureFilePath(context ,
                    folder, photoName));
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    MyUtility.getFileUri(context, file));
        }

        intent.putExtra("return-data", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ((Activity)context).startActivityForResult(intent, requestType);
    }
    /**
     * Runs after setBitmap or the remove button changes the list.
     */
    public void syncSlots(){

        ((MediaSelectionParentActivity)context).setSelectedImageType(imageSlot);
        ((MediaSelectionParentActivity)context).onMediaSelectionStarted();
    }

}
