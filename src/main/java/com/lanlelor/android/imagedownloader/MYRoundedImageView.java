/*
 * Loads an image the same way as MYImageView, from the memory cache, the disk cache or a download
 * chosen by MyImageViewConfiguration flags, and draws it clipped to a rounded rectangle with a
 * border. onDraw takes the bitmap behind the current BitmapDrawable, copies it, and passes it to
 * getCroppedBitmap. That method stretches it to the view size, masks it to the rounded shape and
 * strokes the outline. Other drawable types are drawn normally. Unlike MYImageView, load results
 * are applied whatever setToImageView holds, and the listener is told after the bitmap is set
 * rather than before.
 */
package com.lanlelor.android.imagedownloader;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lanlelor.android.basirly.R;

public class MYRoundedImageView extends ImageView implements ImageDownloadListener {

	private ImageLoadedAndSetToView imageLoadedIntoView;
	private MyImageViewConfiguration configurations = new MyImageViewConfiguration();
	
	private Context mContext;
	
	 /**
	  * Last bitmap accepted for the current identifier. onDraw does not read it; it works from the
	  * current drawable.
	  */
	 protected Bitmap bitmap;
	 
	 
	 
	 private ImageDownloader imageDownloader;
	 
	 /**
	  * Stroke width in pixels, read from XML as a plain int with no density scaling. With the
	  * default of 0, Paint draws a one-pixel hairline, so a border still shows.
	  */
	 private int strikeWidth = 0;

	    /**
	     * Corner radius in pixels. XML values are multiplied by display density, but setEdgeRadius
	     * stores its argument unscaled.
	     */
	    private float edgeRadius = 0;

	    /**
	     * Opaque white unless the stroke color attribute overrides it.
	     */
	    private int strokeColor = 0xffffffff;
	
	public MYRoundedImageView(Context context) {
		super(context);
		mContext = context;
	}
	
	public MYRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initializeVariables(context, attrs);
    }
	
	
	public MYRoundedImageView(Context context, AttributeSet attrs) {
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
			 String imageUrl = a.getString(R.styleable.image_with_url_imgurl);
			 strokeColor = a.getColor(R.styleable.image_with_url_c_stroke_color, strokeColor);
			 strikeWidth = a.getInt(R.styleable.image_with_url_c_stroke_size, strikeWidth);
			 // For example, a radius attribute of 8 on a 2.0-density screen gives 16 px. With the
			 // attribute absent, the default 0 gives square corners.
			 edgeRadius = context.getResources().getDisplayMetrics().density * a.getFloat(R.styleable.image_with_url_c_radius, edgeRadius);
			 // Loading starts inside the constructor, so it always uses the default configuration;
			 // setImageConfiguration can only run afterward.
			 setImageUrl(imageUrl);
		  }finally {
		     a.recycle();
		  }        
        
	}
	
	
	public void setImageLoadedIntoViewListener(ImageLoadedAndSetToView listener){
    	imageLoadedIntoView = listener;
    }
	
	
	
	public boolean checkIfImageExistsInCache(){
    	// Throws ClassCastException if the view was built with a Context that is not an Activity.
    	return StorageManager.checkFileIfExist((Activity)mContext, configurations.identifier,
    			configurations.imageExtension, configurations.folderName);
    }
	
	// Tries the memory cache first, then the disk cache, and downloads otherwise
	public void setImageUrl(String imageUrl){
		
		// Cancels any earlier request's downloader before a new source is chosen.
		if(imageDownloader!=null)
		imageDownloader.cancel();
		
		// Memory is checked before disk, and disk before the network. A disabled cache, or a null
		// memoryCache, is skipped as a miss.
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
	
	
    /**
     * Returns null until the first download has been started.
     */
    public ImageDownloader getImageDownloader(){
    	return imageDownloader;
    }
	
    public void downloadImage(String imageUrl){
    	// A null or empty URL starts nothing and leaves the current image in place.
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
    
    
    public Bitmap getImageBitmap(){
    	return bitmap;
    }
    
	@Override
	public void ImageDownloaded(Bitmap bm, Bitmap rotatedBm, Object identifier, String imageUrl) {
		
		Log.i("", "alex doe image downloaded"+(bm==null)+" "+identifier);
		
		if(bm!=null){
			 // Saves to disk only if the configuration still names the image this download was
			 // started for.
			 if(configurations.isDiskCacheEnabled && CompareTwoObjects.compare(identifier, configurations.identifier))
				 saveImageToInternalSorage(bm);
		}
		else{
			if(configurations.fallBackImageResourceId>0){
				setImageResource(configurations.fallBackImageResourceId);
			}
			
			// Stops the fallback URL from being retried after its own failure.
			if(!imageUrl.equals(configurations.fallBackUrl)){
				downloadImage(configurations.fallBackUrl);
			}
		}
		
		// No setToImageView check here, so every download result is passed on, null included.
		setImageBitmapAfterLoadComplete(rotatedBm, identifier, true);
		
		
	}

	@Override
	public void ImageLoadedFromCache(Bitmap bm, Object identifier) {
		
		Log.i("", "alex doe image loaded from cache");
		
		setImageBitmapAfterLoadComplete(bm, identifier, false);
	}
	
	
	public void setImageBitmapAfterLoadComplete(Bitmap bm, Object identifier, boolean downloaded){
		
			if(bm!=null){
			
				// Caching happens before the identifier check, so even a stale result enters the
				// memory cache under its own key.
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
					
					// A stale result that no memory cache keeps is recycled, since it will not be
					// shown.
					if(!configurations.isMemoryCacheEnabled){
						if(!bm.isRecycled()){
							bm.recycle();
						}
					}
				
				}
			}
			
			// The listener is told last, after the bitmap is set. The third argument is true for
			// disk-cache loads and false for downloads; a null bitmap reports failure.
			if(imageLoadedIntoView!=null)
				imageLoadedIntoView.imageDownloadedAndSetToView(configurations, bm!=null, !downloaded);
	}
	
	
	

    /**
     * On a mismatch the bitmap is only logged, yet the listener is still notified.
     */
    public void setImageBitmapFromMemoryCache(Bitmap bm, Object identifier){
    	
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
    	
    	if(imageLoadedIntoView!=null)
			imageLoadedIntoView.imageDownloadedAndSetToView(configurations, bm!=null, false);
    }
    
	public void cacheImage(Object key, Bitmap bm){

		
			
			if(configurations.isMemoryCacheEnabled&&bm!=null&&configurations.memoryCache!=null){
				 
				 configurations.memoryCache.addBitmapToMemoryCache(key, bm);
			}
		
	}
	
	/**
	 * The aspect-ratio path is posted to the view's UI-thread queue and forces CENTER_INSIDE.
	 * Otherwise the configured scaleType applies immediately.
	 */
	public void setImageBitmapAccourdingToScaleType(final Bitmap bm){
		if(configurations.scaleToAspectRatio){
			post(new Runnable() {
		        @Override
                public void run() {
		        	setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		        	setImageBitmap(MyImageScaler.getScaledBitmapToAspectRatio(bm, MYRoundedImageView.this));
		        	
		        }
		    });
		}else{
			setScaleType(configurations.scaleType);
			setImageBitmap(bm);
		}
	}
	
	/**
	 * super.onDraw is called only for non-bitmap drawables; otherwise the view shows only the
	 * rounded copy. Drawing is skipped until the view has a non-zero size.
	 */
	@Override
    protected void onDraw(final Canvas canvas) {
        final Drawable drawable = getDrawable();

        if (drawable == null) {
            return;
        }
        else if (getWidth() != 0 && getHeight() != 0) {
        	
        	Bitmap mBitmap = null;
			
		    // Drawables other than BitmapDrawable, such as some resources set with
		    // setImageResource, are drawn by the superclass without rounding.
		    if (!(drawable instanceof BitmapDrawable)) {
		        super.onDraw(canvas);
		        return;
		    }
		    mBitmap = ((BitmapDrawable)drawable).getBitmap();
        	
        	Bitmap bmp = null;
        	
        	// A fresh mutable ARGB_8888 copy is made on every draw. A missing or recycled bitmap
        	// draws nothing, leaving the view blank.
        	if(mBitmap!=null&&!mBitmap.isRecycled()){
           	bmp = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        	}
           
        	int width = getWidth();
            int height = getHeight();
            
            if(bmp!=null){
            // The cropped image fills the whole view from (0,0); padding is not subtracted.
            final Bitmap bitmap = this.getCroppedBitmap(bmp, width, height);
            canvas.drawBitmap(bitmap, 0, 0, null);
            }
            
           
        }
    }

	public Bitmap getBitmap(){
		// A drawable that is not a BitmapDrawable throws ClassCastException here, while no
		// drawable at all returns null.
		BitmapDrawable drawable = (BitmapDrawable) this.getDrawable();

		if (drawable == null) {
        return null;
    }

	return drawable.getBitmap();
	}
	/**
	 * Setters only store the value without invalidating, so a change shows at the next onDraw.
	 */
	public void setEdgeRadius(Float edgeRadius) {
        this.edgeRadius = edgeRadius;
    }

    public void setStrikeSize(int strikeSize) {
        this.strikeWidth = strikeSize;
    }

    // Clips the bitmap to a rounded rectangle and draws the stroke around it
    public Bitmap getCroppedBitmap(Bitmap bm, int mWidth, int mHeight) {
        Bitmap sbmp;
        // Stretched to exactly the view size without filtering, ignoring aspect ratio: a 200×100
        // bitmap in a 400×400 view becomes 400×400.
        if (bm.getWidth() != mWidth || bm.getHeight() != mHeight) {
            sbmp = Bitmap.createScaledBitmap(bm, mWidth, mHeight, false);
        } else {
            sbmp = bm;
        }
        Bitmap output = Bitmap.createBitmap(mWidth, mHeight,    Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, mWidth, mHeight);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // This first rounded rectangle is the mask; only the alpha of the paint's default black
        // matters.
        canvas.drawRoundRect(rectF, edgeRadius, edgeRadius, paint);
        // SRC_IN keeps bitmap pixels only where the mask is opaque, so the corners outside the
        // radius stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);

        final Rect rect1 = new Rect(0, 0, mWidth, mHeight);
        final RectF rectF1 = new RectF(rect1);
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strikeWidth);
        // The stroke is centered on the view's edge, so along straight edges only the inner half
        // shows: a width of 6 leaves 3 px visible.
        canvas.drawRoundRect(rectF1, edgeRadius, edgeRadius, paint);
        return output;
    }
    
   
	

}
