/*
 * A zoomable image view that loads a picture by URL and caches it in memory, on disk, or both, as
 * set by its MyImageViewConfiguration. setImageUrl picks the source in order: memory cache, then
 * the disk file, then a network download through ImageDownloader. Results come back through
 * ImageDownloaded or ImageLoadedFromCache and meet in setImageBitmapAfterLoadComplete. Downloaded
 * originals are written to disk by SaveImageToCache. The configuration's identifier names the disk
 * file and is compared with the identifier each result carries, so a result for an identifier that
 * is no longer configured is not shown.
 */
package com.lanlelor.android.imagedownloader;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanlelor.android.basirly.R;

public class MYScaleDragImageView
        extends SubsamplingScaleImageView
        implements ImageDownloadListener {


    /**
     * Set only on the download and disk-cache paths; a memory-cache hit displays its bitmap
     * without updating this field, so getImageBitmap can return an older image or null.
     */
    private Bitmap bitmap;


    /**
     * Created on the first download and then reused; it is cancelled before every new request.
     */
    private ImageDownloader imageDownloader;


    /**
     * Every cache and download call casts this to Activity, so the view must be built with an
     * Activity context.
     */
    private   Context mContext;

    private ImageLoadedAndSetToView imageLoadedIntoView;


    /**
     * By default both caches are off, so setImageUrl goes straight to the network.
     */
    private MyImageViewConfiguration configurations  = new MyImageViewConfiguration();


    public MYScaleDragImageView(Context context_person) {
        super(context_person);
        mContext = context_person;

    }

    /**
     * The XML constructor loads the src_image URL at once, before setImageConfiguration can run,
     * so that first load always uses the default configuration.
     */
    public MYScaleDragImageView(Context context_person, AttributeSet attrs) {
        super(context_person, attrs);
        mContext = context_person;
        initializeVariables(context_person, attrs);
    }

    /**
     * Only swaps the configuration; nothing reloads until the next setImageUrl call.
     */
    public void setImageConfiguration(MyImageViewConfiguration configurations){
        this.configurations  = configurations;
    }

    public MyImageViewConfiguration getImageViewConfiguration(){
        return configurations;
    }

    private void initializeVariables(Context context_person, AttributeSet attributeSet) {
        // Load attributes
        final TypedArray a = context_person.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.image_with_url, 0, 0);

        try {
            // getString gives null when the attribute is absent, and downloadImage ignores a null
            // URL.
            String imageUrl  = a.getString(R.styleable.image_with_url_src_image);
            setImageUrl(imageUrl);
        } finally {
            a.recycle();
        }

    }



    public void setImageLoadedIntoViewListener(ImageLoadedAndSetToView mInterface){
        this.imageLoadedIntoView  = mInterface;
    }

    /**
     * Looks for <folderName>/<identifier>.<imageExtension> in the app-private directory.
     */
    public boolean checkIfImageExistsInCache(){
        return StorageManager.checkFileIfExist((Activity) this.mContext, this.configurations.identifier,this.configurations.imageExtension,this.configurations.folderName);

    }

    public void setImageUrl(String url) {

        // Stops a download still running for an earlier URL before a new source is chosen.
        if (imageDownloader != null) {
            imageDownloader.cancel();
        }


        // With both caches on but no LruImageCache object set, the lookup falls back to disk and
        // then the network.
        if (this.configurations.isDiskCacheEnabled && this.configurations.isMemoryCacheEnabled) {

            if (this.configurations.memoryCache != null) {

                Bitmap bitmap = this.configurations.memoryCache.getBitmapFromMemCache(this.configurations.identifier);

                if (bitmap != null) {
                    Log.i("", "alex rivera image loaded from memory");
                    setImageBitmapFromMemoryCache(bitmap, this.configurations.identifier);
                } else if (checkIfImageExistsInCache()) {
                    loadImageFromStorage();
                } else {
                    downloadImage(url);
                }

            } else {
                if (checkIfImageExistsInCache()) {
                    loadImageFromStorage();
                } else {
                    downloadImage(url);
                }
            }

        } else if (this.configurations.isDiskCacheEnabled) {
            if (checkIfImageExistsInCache()) {


                loadImageFromStorage();
            } else {
                downloadImage(url);
            }
        } else if (this.configurations.isMemoryCacheEnabled) {

            if (this.configurations.memoryCache != null) {
                Bitmap bitmap = this.configurations.memoryCache.getBitmapFromMemCache(this.configurations.identifier);

                if (bitmap != null) {
                    Log.i("", "alex rivera image loaded from memory");
                    setImageBitmapFromMemoryCache(bitmap, this.configurations.identifier);
                } else {
                    downloadImage(url);
                }
            } else {
                downloadImage(url);
            }

        } else {
            // With both caches off, every call downloads again.
            downloadImage(url);
        }
    }

    public void downloadImage(String url) {
        // A null or empty URL does nothing, so no callback or listener fires.
        if (url != null && url.length() > 0) {
            if (imageDownloader == null) {
                imageDownloader = new ImageDownloader();
                imageDownloader.download(url, this, (Activity) mContext, this.configurations.identifier, this.configurations);
            } else {
                imageDownloader.cancel();
                imageDownloader.download(url, this, (Activity) mContext, this.configurations.identifier, this.configurations);
            }
        }
    }

    /**
     * The PNG encoding and file write run on the thread pool, off the UI thread.
     */
    public void saveImageToInternalSorage(Bitmap bitmap) {
        SaveImageToCache saveCache = new SaveImageToCache((Activity) mContext, this.configurations, bitmap);
        saveCache.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }




    /**
     * GetImageFromCache reports its result through ImageLoadedFromCache.
     */
    public void loadImageFromStorage() {
        GetImageFromCache getImageFromCache = new GetImageFromCache((Activity) mContext,  this.configurations,this);
        getImageFromCache.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    public Bitmap getImageBitmap(){
        return bitmap;
    }



    @Override
    public void ImageDownloaded(Bitmap original_bitmap, Bitmap scaled_bitmap, Object identifier, String url) {
        Log.i("", "alex rivera image downloaded" + (original_bitmap == null) + " " + identifier);

        if (original_bitmap != null) {
            // The identifier check skips saving when the configuration has moved to another
            // identifier since the request, since the file would be named after the new one.
            if (this.configurations.isDiskCacheEnabled && CompareTwoObjects.compare(identifier, this.configurations.identifier)) {
                saveImageToInternalSorage(original_bitmap);
            }
        } else {
            // A null original means the download failed: the fallback resource is shown when its
            // id is positive.
            if (this.configurations.fallBackImageResourceId > 0) {
                this.setImage(ImageSource.resource(this.configurations.fallBackImageResourceId));
            }
            // When the fallback download fails too, it arrives here with url equal to fallBackUrl,
            // which ends the retries after one fallback attempt.
            if (!url.equals(this.configurations.fallBackUrl)) {
                downloadImage(this.configurations.fallBackUrl);
            }
        }

        // With setToImageView false, nothing is displayed and the listener is not called.
        if (this.configurations.setToImageView) {
            setImageBitmapAfterLoadComplete(scaled_bitmap, identifier, true);
        }
    }

    @Override
    public void ImageLoadedFromCache(Bitmap scaled_bitmap, Object identifier) {
        Log.i("", "alex rivera image loaded from cache");
        if (this.configurations.setToImageView) {
            setImageBitmapAfterLoadComplete(scaled_bitmap, identifier, false);
        }
    }



    /**
     * Tells the listener whether a bitmap arrived and whether it came from disk (not downloaded),
     * caches the bitmap in memory under its own identifier, and shows it only if that identifier
     * still matches the configuration.
     */
    public void setImageBitmapAfterLoadComplete(Bitmap bitmap,Object identifier,boolean imageDownloaded){

        if(imageLoadedIntoView!=null){
            imageLoadedIntoView.imageDownloadedAndSetToView(this.configurations,(bitmap!=null),!imageDownloaded);

        }

        if(bitmap!=null){

            cacheImage(identifier,bitmap);


            if(CompareTwoObjects.compare(identifier,this.configurations.identifier)){

                this.bitmap  = bitmap;
                this.setImage(ImageSource.bitmap(bitmap));


            }
            else {

                cacheImage(identifier, bitmap);

                // A stale bitmap is recycled only when no memory cache can still hold a reference
                // to it.
                if(!this.configurations.isMemoryCacheEnabled)
                {
                    if(!bitmap.isRecycled()){
                        bitmap.recycle();
                    }

                }


            }



        }
    }

    /**
     * The listener's third argument is false here, the same as for a download. The bitmap is shown
     * only if its identifier matches the configuration.
     */
    public void setImageBitmapFromMemoryCache(Bitmap bitmap,Object identifier){

        if(imageLoadedIntoView!=null){
            imageLoadedIntoView.imageDownloadedAndSetToView(this.configurations,(bitmap!=null),false);

        }

        if(CompareTwoObjects.compare(identifier,this.configurations.identifier))
        {
             this.setImage(ImageSource.bitmap(bitmap));
        }
        else {
            Log.i("","they are not equal ");
        }





    }


    /**
     * Does nothing unless memory caching is on and an LruImageCache object is set; entries are
     * keyed by identifier.
     */
    public void cacheImage(Object identifier,Bitmap bitmap){
        if(this.configurations.isMemoryCacheEnabled && bitmap!=null){
            if(this.configurations.memoryCache!=null){
                this.configurations.memoryCache.addBitmapToMemoryCache(identifier,bitmap);
            }

        }
    }


}
