/*
 * Adds a small centred TextView after the stars that RatingView builds. setRate(double) rounds the
 * value for the stars through the int overload and writes the value itself, formatted and with
 * localized digits, into that TextView.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.lanlelor.android.utils.MyUtility;

/**
 * The stars of RatingView followed by the rate itself as a number, e.g. "4.5".
 */
public class RatingViewWithValue extends RatingView {

    private TextView rateValue;

    public RatingViewWithValue(Context context) {
        super(context);
        init();
    }

    public RatingViewWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * This is a separate private method from RatingView's init: the superclass constructor runs
     * that one, then this constructor runs this one, so the text comes after the stars.
     */
    private void init() {
        rateValue = new TextView(getContext());
        rateValue.setGravity(Gravity.CENTER);
        rateValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        rateValue.setPadding(padding, 0, padding, 0);
        addView(rateValue);
    }

    /**
     * The stars show the rate rounded to the nearest whole star; the number keeps one decimal.
     */
    public void setRate(double rate) {
        // Math.round rounds halves up, e.g. 4.5 fills 5 stars and 4.4 fills 4.
        setRate((int) Math.round(rate));
        rateValue.setText(MyUtility.localizeDigits(MyUtility.formatDoubleWithPattern(rate, "#.#")));
    }

    public void setRateValueBackground(int drawableRes) {
        rateValue.setBackgroundResource(drawableRes);
    }
}
