/*
 * A centred text cell for one tip amount that starts with the unselected background. The popup
 * swaps the background through setItemBackground and sets it back with reset.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.view.Gravity;

import com.lanlelor.android.basirly.R;

/**
 * One tip amount of TipPopup, a square cell showing the amount; the popup marks the tapped one
 * with the selected background and resets the others.
 */
public class TipItem extends FrutigerLtArabic65BoldTextView {

    public TipItem(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // Called from the constructor, so every new cell starts unselected.
        reset();
    }

    public void setItemBackground(int drawableRes) {
        setBackgroundResource(drawableRes);
    }

    /**
     * Back to the unselected background.
     */
    public void reset() {
        setItemBackground(R.drawable.tip_unselected);
    }
}
