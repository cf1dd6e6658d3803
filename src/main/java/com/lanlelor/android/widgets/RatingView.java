/*
 * Builds five ImageViews in an inner horizontal LinearLayout and shows all of them empty at first.
 * setRate swaps each star between the platform's star_on and star_off drawables; subclasses can
 * add more children after the inner layout and reach the stars through the protected array.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Five stars in a row, the first "rate" of them filled.
 */
public class RatingView extends LinearLayout {

    protected ImageView[] stars = new ImageView[5];

    public RatingView(Context context) {
        super(context);
        init();
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout starsLayout = new LinearLayout(getContext());
        for (int i = 0; i < stars.length; i++) {
            stars[i] = new ImageView(getContext());
            stars[i].setAdjustViewBounds(true);
            starsLayout.addView(stars[i], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        addView(starsLayout);
        // The int overload runs here, so a subclass's setRate(double) is not called before its own
        // fields exist.
        setRate(0);
    }

    /**
     * Rates below 0 fill no star and above 5 fill all of them.
     */
    public void setRate(int rate) {
        for (int i = 0; i < stars.length; i++)
            stars[i].setImageResource(i < rate ? android.R.drawable.star_on : android.R.drawable.star_off);
    }

    public void setMainLayoutBackground(int drawableRes) {
        setBackgroundResource(drawableRes);
    }

    /**
     * The same padding on every side, in pixels.
     */
    public void setPadding(float padding) {
        // The cast drops the fraction, e.g. 7.9 becomes 7 pixels.
        int p = (int) padding;
        setPadding(p, p, p, p);
    }
}
