/*
 * Chooses an asset font at construction from the app's current language id through a chain of
 * comparisons: Arabic first, then Turkey, then four languages sharing one file. init only passes
 * the current id to setFontWithLanguage, which does the matching, and setFont stays public for an
 * explicit path.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.utils.MyUtility;

/**
 * Picks a font per app language; for a language not listed, the default typeface stays.
 */
public class FrutigerLtArabic55RomanTextView extends TextView {

    /**
     * File names under assets/fonts; several languages share the same file.
     */
    private String arabicFont = "FrutigerLTArabic-55Roman.ttf";
    /**
     * Used for all four Latin-script languages checked last, not only English.
     */
    private String englishFont = "TCM.TTF";
    private String turkishFont = "AndikaNewBasic-R.ttf";

    public FrutigerLtArabic55RomanTextView(Context context) {
        super(context);
        init();
    }

    public FrutigerLtArabic55RomanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FrutigerLtArabic55RomanTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setFont(String asset) {
        // Asset fonts are not loaded in the layout editor preview.
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), asset));
        }
    }

    private void init() {
        setFontWithLanguage(MyUtility.getCurrentLanguageId());
    }

    /**
     * The checks are exclusive and run in order, so each id gets at most one setFont call; an id
     * matching none of the six makes no call, and the typeface from XML, a style or the default
     * remains.
     */
    private void setFontWithLanguage(int languageId) {
        if (languageId == MpLanguages.Arabic.getId()) {
            setFont("fonts/" + arabicFont);
        } else if (languageId == MpLanguages.Turkey.getId()) {
            setFont("fonts/" + turkishFont);
        } else if (languageId == MpLanguages.English.getId() || languageId == MpLanguages.Portuguese.getId()
                || languageId == MpLanguages.Spanish.getId() || languageId == MpLanguages.French.getId()) {
            setFont("fonts/" + englishFont);
        }
    }
}
