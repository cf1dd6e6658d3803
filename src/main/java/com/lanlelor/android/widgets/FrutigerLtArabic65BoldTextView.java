/*
 * Sets a bold asset font chosen by language id, first from the app's current language during
 * construction and optionally again from any id passed to setFontWithLang. Both routes end in
 * setFontWithLanguage, which compares the id with Arabic, Turkey and four languages sharing one
 * file, then calls setFont with a path under fonts/.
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
public class FrutigerLtArabic65BoldTextView extends TextView {

    /**
     * File names under assets/fonts; several languages share the same file.
     */
    private String arabicFont = "FrutigerLTArabic-65Bold.ttf";
    private String englishFont = "TCB.TTF";
    private String turkishFont = "AndikaNewBasic-B.ttf";

    public FrutigerLtArabic65BoldTextView(Context context) {
        super(context);
        init();
    }

    public FrutigerLtArabic65BoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FrutigerLtArabic65BoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setFont(String asset) {
        // Asset fonts are not loaded in the layout editor preview.
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), asset));
        }
    }

    /**
     * Applies the font of the given language id (e.g. the language of an incoming call) instead
     * of the app's current language.
     */
    public void setFontWithLang(int languageId) {
        // An id matching none of the listed languages changes nothing, so the font chosen at
        // construction for the current language stays rather than going back to the default.
        setFontWithLanguage(languageId);
    }

    private void init() {
        setFontWithLanguage(MyUtility.getCurrentLanguageId());
    }

    /**
     * Ids are compared in order and only the first match applies; languages other than the six
     * listed get no setFont call.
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
