/*
 * Displays text in a typeface loaded from the app's assets: each constructor runs init after the
 * superclass setup, and init passes the asset path to setFont, which applies it.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RedressedTextView extends TextView {

    /**
     * Bare file name; init prepends the fonts/ folder to it.
     */
    private String font = "Redressed.ttf";

    public RedressedTextView(Context context) {
        super(context);
        init();
    }

    public RedressedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RedressedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setFont(String path){
        // Asset loading is skipped in the layout editor preview
        if (!isInEditMode()) {
            // The path is relative to the assets root, and a missing file makes createFromAsset
            // throw.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), path);
            setTypeface(tf);
        }
    }

    private void init() {
        setFont("fonts/" + font);
    }
}
