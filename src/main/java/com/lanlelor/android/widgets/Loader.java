/*
 * Creates its overlay in code: a translucent FrameLayout holding a centred ProgressBar. show
 * attaches it to the activity's content view at full size and hide detaches it, with isShowing
 * tracking which state it is in; the other three methods are aliases.
 */
package com.lanlelor.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Full-screen loading overlay: a dimmed layer with a spinner over the activity content, which
 * also blocks the touches to the views underneath while shown. The context must be an Activity
 * (or wrap one).
 */
public class Loader extends FrameLayout {

    public boolean isShowing = false;
    private Context mContext;

    public Loader(Context context) {
        super(context);
        mContext = context;
        // Alpha 100 of 255 gives black at about 39% opacity.
        setBackgroundColor(Color.argb(100, 0, 0, 0));
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, so taps never reach the views under the
                // overlay.
                return true;
            }
        });
    }

    /**
     * Showing a loader that is already shown does nothing.
     */
    public void show() {
        if (isShowing) return;
        Activity activity = Popup.getActivity(mContext);
        // With no Activity found the call returns quietly and isShowing stays false.
        if (activity == null) return;
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this);
        isShowing = true;
    }

    public void hide() {
        // Removes the overlay from whatever parent holds it, whether or not show attached it, and
        // always clears isShowing.
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        isShowing = false;
    }

    // Names the screens of older versions use for show and hide.
    public void showLoading() { show(); }

    public void hideLoading() { hide(); }

    public void dismiss() { hide(); }
}
