/*
 * Loads one of two asset fonts into the view as it is constructed, using the arabicFont file only
 * when the app's current language id equals Arabic's. The choice is made once in init, which every
 * constructor calls, and setFont may later install another asset path.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.utils.MyUtility;

/**
 * TextView in Khayal for Arabic and Papyrus for the other languages, loaded from assets/fonts.
 */
public class KhayalTextView extends TextView {

    private String arabicFont = "Khayal.ttf";
    private String otherFont = "Papyrus.TTF";

    public KhayalTextView(Context context) {
        super(context);
        init();
    }

    public KhayalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KhayalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setFont(String path) {
        // Asset fonts are not loaded in the layout editor preview.
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), path));
        }
    }

    /**
     * A file missing from assets makes createFromAsset throw, so these names must match the assets
     * folder exactly, including case.
     */
    private void init() {
        if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId()) {
            setFont("fonts/" + arabicFont);
        } else {
            setFont("fonts/" + otherFont);
        }
    }
}
