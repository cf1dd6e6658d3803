/*
 * A full-screen view inflated from a layout, laid over the activity's content frame to cover the
 * screen and later removed. show and hide post their work to the UI thread, so they can be called
 * from any thread, but the constructor's context must be an Activity. isShowing stops repeated
 * show calls from adding the view twice.
 */
package com.lanlelor.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanlelor.android.basirly.R;

public class BlockScreen extends LinearLayout
{
    private Context mContext;
    /**
     * Changed only inside the UI-thread runnables, so when show or hide is called from another
     * thread the flag updates after the call returns.
     */
    public boolean isShowing = false;

    public BlockScreen(Context context)
    {
        super(context);
        mContext = context;
        initFromXml();
    }

    public BlockScreen(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initFromXml();
    }

    public void initFromXml()
    {
        inflate(mContext, R.layout.widget_block_screen, this);
    }

    public void show()
    {
        ((Activity) mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!isShowing)
                {
                    FrameLayout frameLayout = ((FrameLayout) ((Activity) mContext).findViewById(android.R.id.content));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    setLayoutParams(params);
                    // Detaching first covers a view still attached while isShowing is false; the
                    // catch absorbs the IllegalStateException that addView throws if the view
                    // already has another parent.
                    frameLayout.removeView(BlockScreen.this);
                    try {
                        frameLayout.addView(BlockScreen.this);
                    } catch (IllegalStateException ex) {
                    }
                    isShowing = true;
                }
            }
        });
    }

    public void hide()
    {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((FrameLayout) ((Activity) mContext).findViewById(android.R.id.content)).removeView(BlockScreen.this);
                isShowing = false;
            }
        });
    }
}
