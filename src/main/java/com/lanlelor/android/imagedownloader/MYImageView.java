/*
 * Puts a remote image into an ImageView, picking the source from the flags in a
 * MyImageViewConfiguration: the memory cache, the disk cache through GetImageFromCache, or a
 * download through ImageDownloader. Results come back through the ImageDownloadListener callbacks.
 * These save downloads to disk, put bitmaps in the memory cache, and show a bitmap only when its
 * identifier still equals the configuration's identifier. Cache lookups and saves are keyed by
 * that identifier, not by the URL. The Context must be an Activity, because the disk and download
 * calls cast it.
 */
package com.lanlelor.android.imagedownloader;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lanlelor.android.basirly.R;

public class MYImageView extends ImageView implements ImageDownloadListener {

	private ImageLoadedAndSetToView imageLoadedIntoView;
	
	/**
	 * Replaced as a whole by setImageConfiguration. A load started from XML attributes in a
	 * constructor always runs with this default instance, because the setter can only be called
	 * afterward.
	 */
	private MyImageViewConfiguration configurations = new MyImageViewConfiguration();
	
	private Context mContext;
	
	private Bitmap bitmap;
	
	/**
	 * Created on the first download and reused after that; it is cancelled before each new
	 * request.
	 */
	private ImageDownloader imageDownloader;
	
	public MYImageView(Context context) {
		super(context);
		mContext = context;
	}
	
	public MYImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initializeVariables(context, attrs);
    }
	
	
	public MYImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initializeVariables(context, attrs);
    }
	
	public void setImageConfiguration(MyImageViewConfiguration conf){
		configurations = conf;
	}
	
	public MyImageViewConfiguration getImageViewConfiguration(){
		return configurations;
	}

	
	private void initializeVariables(Context context, AttributeSet attrs) {

		 TypedArray a = context.getTheme()
				  .obtainStyledAttributes(attrs, R.styleable.image_with_url, 0, 0);

		  try {
		     String label = a.getString(R.styleable.image_with_url_imgurl);
		     setImageUrl(label);
		  }finally {
		     a.recycle();
		  }        
        
	}
	
	
	public void setImageLoadedIntoViewListener(ImageLoadedAndSetToView listener){
    	imageLoadedIntoView = listener;
    }
	
	
	
	
	
	public boolean checkIfImageExistsInCache(){
    	return StorageManager.checkFileIfExist((Activity)mContext, configurations.identifier,
    			configurations.imageExtension, configurations.folderName);
    }
	
	// Tries the memory cache first, then the disk cache, and downloads otherwise
	public void setImageUrl(String imageUrl){
		
		// Cancels the earlier request's downloader, if there is one, before a new source is
		// chosen.
		if(imageDownloader!=null)
		imageDownloader.cancel();
		
		// There are four cases. With both caches on, memory is checked, then disk, then the
		// network. Disk only skips the memory check. Memory only skips the disk check. With
		// neither, the image is always downloaded. A null memoryCache counts as a miss.
		if(configurations.isDiskCacheEnabled&&configurations.isMemoryCacheEnabled){
			
			if(configurations.memoryCache!=null){
				Bitmap bit = configurations.memoryCache.getBitmapFromMemCache(configurations.identifier);
				if(bit!=null){
					
						Log.i("", "alex doe image loaded from memory");
						setImageBitmapFromMemoryCache(bit, configurations.identifier);
					
					
				}
				else{
					if(checkIfImageExistsInCache())
						loadImageFromStorage();
					else
						downloadImage(imageUrl);
				}
				
			}else{
				if(checkIfImageExistsInCache())
					loadImageFromStorage();
				else
					downloadImage(imageUrl);
			}
			
		  }else if(configurations.isDiskCacheEnabled){
			  if(checkIfImageExistsInCache())
					loadImageFromStorage();
				else
					downloadImage(imageUrl);
		  }else if(configurations.isMemoryCacheEnabled){
			  
			  if(configurations.memoryCache!=null){
					Bitmap bit = configurations.memoryCache.getBitmapFromMemCache(configurations.identifier);
					if(bit!=null){
						Log.i("", "alex doe image loaded from memory");
						setImageBitmapFromMemoryCache(bit, configurations.identifier);
						
					}
					else{
						
						downloadImage(imageUrl);
					}
					
				}else{
					downloadImage(imageUrl);
				}
			  
		  }else{
			  downloadImage(imageUrl);
		  }
	}
	
	
	
    public void downloadImage(String imageUrl){
    	// A null or empty URL starts nothing, so the view keeps whatever it showed before.
    	if(imageUrl!=null&&imageUrl.length()>0){
	    	if(imageDownloader==null){
	    		imageDownloader = new ImageDownloader();
	    		imageDownloader.download(imageUrl, this, (Activity)mContext, configurations.identifier, configurations);
	    		
	    	}
	    	else{
	    		imageDownloader.cancel();
	    		imageDownloader.download(imageUrl, this, (Activity)mContext, configurations.identifier, configurations);
	    	}
    	}
    }
    
    public void saveImageToInternalSorage(Bitmap bm){
    	new SaveImageToCache((Activity)mContext, configurations, bm).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	
    public void loadImageFromStorage(){
    	new GetImageFromCache((Activity)mContext, configurations, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    
    /**
     * Holds the last bitmap accepted for the current identifier, before any aspect-ratio scaling
     * is applied.
     */
    public Bitmap getImageBitmap(){
    	return bitmap;
    }
    
	@Override
	public void ImageDownloaded(Bitmap bm, Bitmap rotatedBm, Object identifier, String imageUrl) {
		
		Log.i("", "alex doe image downloaded"+(bm==null)+" "+identifier);
		
		
		if(bm!=null){
			 // The identifier check skips the disk save when the configuration has moved on to
			 // another image since the download began.
			 if(configurations.isDiskCacheEnabled && CompareTwoObjects.compare(identifier, configurations.identifier))
				 saveImageToInternalSorage(bm);
		}
		else{
			if(configurations.fallBackImageResourceId>0){
				setImageResource(configurations.fallBackImageResourceId);
			}
			
			// Without this check, a failing fallback URL would be requested again after each of
			// its own failures.
			if(!imageUrl.equals(configurations.fallBackUrl)){
				downloadImage(configurations.fallBackUrl);
			}
		}
		
		// When setToImageView is false, a downloaded bitmap is not shown, not memory-cached and
		// not reported to the listener.
		if(configurations.setToImageView){
			setImageBitmapAfterLoadComplete(rotatedBm, identifier, true);
		}
		
	}

	@Override
	public void ImageLoadedFromCache(Bitmap bm, Object identifier) {
		
		Log.i("", "alex doe image loaded from cache");
		
		if(configurations.setToImageView){
		setImageBitmapAfterLoadComplete(bm, identifier, false);
		}
	}
	
	
	public void setImageBitmapAfterLoadComplete(Bitmap bm, Object identifier, boolean downloaded){
		
		
			
			// The listener is told before the bitmap is set. The third argument is true for
			// disk-cache loads and false for downloads.
			if(imageLoadedIntoView!=null)
				imageLoadedIntoView.imageDownloadedAndSetToView(configurations, bm!=null, !downloaded);
			
			if(bm!=null){
				
			
				cacheImage(identifier, bm);
			
				if(CompareTwoObjects.compare(identifier, configurations.identifier)){
					
					bitmap = bm;
					if(configurations.needsScaling){
						
						setImageBitmapAccourdingToScaleType(bm);
						
					}else
						setImageBitmap(bm);
				
				
				}
					else{
					
					cacheImage(identifier, bm);
					
					// A result for a stale identifier is never shown. When no memory cache keeps
					// it, it is recycled to free its pixels.
					if(!configurations.isMemoryCacheEnabled){
						if(!bm.isRecycled()){
							bm.recycle();
						}
					}
				
				}
			}
	}
	
	
	

    /**
     * On an identifier mismatch this path only logs; it neither caches nor recycles the bitmap.
     */
    public void setImageBitmapFromMemoryCache(Bitmap bm, Object identifier){
    	if(imageLoadedIntoView!=null)
			imageLoadedIntoView.imageDownloadedAndSetToView(configurations, bm!=null, false);
		
    	if(CompareTwoObjects.compare(identifier, configurations.identifier)){
				bitmap = bm;
				if(configurations.needsScaling)
				setImageBitmapAccourdingToScaleType(bm);
				else{
				setImageBitmap(bm);
				}
			
			
			}else{
				Log.i("", "they are not equal ");	
			}
    }
    
	public void cacheImage(Object key, Bitmap bm){

		
			
			if(configurations.isMemoryCacheEnabled&&bm!=null&&configurations.memoryCache!=null){
				 
				 configurations.memoryCache.addBitmapToMemoryCache(key, bm);
			}
		
	}
	
	/**
	 * With scaleToAspectRatio, the posted Runnable later forces CENTER_INSIDE and sets whatever
	 * MyImageScaler returns for this view. Otherwise the configured scaleType and the bitmap are
	 * applied at once.
	 */
	public void setImageBitmapAccourdingToScaleType(final Bitmap bm){
		if(configurations.scaleToAspectRatio){
			post(new Runnable() {
		        @Override
                public void run() {
		        	setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		        	setImageBitmap(MyImageScaler.getScaledBitmapToAspectRatio(bm, MYImageView.this));
		        	
		        }
		    });
		}else{
			setScaleType(configurations.scaleType);
			setImageBitmap(bm);
		}
	}
}
