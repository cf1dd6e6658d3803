// Stand-in for Stripe's StripeEditText (com.stripe.android.view), written from the app's callers
// and layouts: an AppCompatEditText whose text turns the error colour when shouldShowError is set.
package com.stripe.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class StripeEditText extends AppCompatEditText {
    private ColorStateList defaultColors;
    /**
     * Fixed red here; Stripe's class picks its default error colour by whether the text colour is
     * dark.
     */
    private int errorColor = 0xFFFF0000;
    private boolean shouldShowError;

    public StripeEditText(Context context) {
        super(context);
        defaultColors = getTextColors();
    }

    public StripeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultColors = getTextColors();
    }

    public StripeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        defaultColors = getTextColors();
    }

    public void setErrorColor(int errorColor) {
        this.errorColor = errorColor;
        if (shouldShowError) setTextColor(errorColor);
    }

    public void setShouldShowError(boolean shouldShowError) {
        this.shouldShowError = shouldShowError;
        if (shouldShowError) setTextColor(errorColor);
        else setTextColor(defaultColors);
    }
}
