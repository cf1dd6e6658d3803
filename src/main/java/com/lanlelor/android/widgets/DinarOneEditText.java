/*
 * Gives the edit field an asset typeface picked once at construction: the Arabic file when the
 * current language id is Arabic's, the other file for every other id. All three constructors call
 * init, and setFont accepts any path relative to the assets folder for a later change.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.utils.MyUtility;

/**
 * EditText in GE Dinar One Medium for Arabic and Tw Cen MT for the other languages, loaded from assets/fonts.
 */
public class DinarOneEditText extends EditText {

    private String arabicFont = "GE Dinar One Medium.otf";
    private String otherFont = "TCM.TTF";

    public DinarOneEditText(Context context) {
        super(context);
        init();
    }

    public DinarOneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DinarOneEditText(Context context, AttributeSet attrs, int defStyle) {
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
     * Runs after the superclass constructor, so the font set here replaces a typeface given by XML
     * attributes or a style.
     */
    private void init() {
        if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId()) {
            setFont("fonts/" + arabicFont);
        } else {
            setFont("fonts/" + otherFont);
        }
    }
}
