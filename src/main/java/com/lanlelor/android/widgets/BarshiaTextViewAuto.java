/*
 * Picks a font asset per current app language for the auto-resizing text view. The constructor
 * applies the font once. The base class's resizeText calls getTypeFaceOfTheTextView again on every
 * resize and sets that typeface. The mapping in getTypeFaceOfTheTextView is what stays once the
 * text has been resized.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.utils.MyUtility;

public class BarshiaTextViewAuto extends AutoResizeTextViewForReusability {

    private String arabicFont = "BArshia.ttf";
    private String englishFont = "Papyrus.TTF";
    private String turkishFont = "Redressed.ttf";
    private String portugueseFont = "Papyrus.TTF";
    private String spanishFont = "Papyrus.TTF";
    /**
     * Several languages use the same file name, and each field is read only for its own language.
     */
    private String frenchFont = "Papyrus.TTF";

    public BarshiaTextViewAuto(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLanguageFont();
    }

    private void applyLanguageFont() {

        // Six language ids are checked. Any other id keeps the default typeface at construction,
        // but getTypeFaceOfTheTextView maps it to the Arabic font, so that font appears after the
        // first resize.
        if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId()) {
            setFont("fonts/" + arabicFont);
        } else if (MyUtility.getCurrentLanguageId() == MpLanguages.English.getId()) {
            setFont("fonts/" + englishFont);
        } else if (MyUtility.getCurrentLanguageId() == MpLanguages.Turkey.getId()) {
            setFont("fonts/" + turkishFont);
        } else if (MyUtility.getCurrentLanguageId() == MpLanguages.Portuguese.getId()) {
            setFont("fonts/" + portugueseFont);
        } else if (MyUtility.getCurrentLanguageId() == MpLanguages.Spanish.getId()) {
            setFont("fonts/" + spanishFont);
        } else if (MyUtility.getCurrentLanguageId() == MpLanguages.French.getId()) {
            setFont("fonts/" + frenchFont);
        }
    }

    @Override
    protected String getTypeFaceOfTheTextView() {
        String typeface = "";
        if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId()) {
            typeface = "fonts/" + arabicFont;

        } else if (MyUtility.getCurrentLanguageId() == MpLanguages.English.getId()) {
            typeface = "fonts/" + englishFont;

        } else if (MyUtility.getCurrentLanguageId() == MpLanguages.Turkey.getId()) {
            typeface = "fonts/" + turkishFont;
        } else if (MyUtility.getCurrentLanguageId() == MpLanguages.Portuguese.getId()) {
            typeface = "fonts/" + portugueseFont;
        } else if (MyUtility.getCurrentLanguageId() == MpLanguages.Spanish.getId()) {
            typeface = "fonts/" + spanishFont;
        } else if (MyUtility.getCurrentLanguageId() == MpLanguages.French.getId()) {
            typeface = "fonts/" + frenchFont;
        } else {

            // Fallback for language ids that none of the branches above match.
            typeface = "fonts/" + arabicFont;
        }

        return typeface;
    }

    public void setFont(String p) {
        if (isInEditMode()) return;
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), p);
        setTypeface(tf);
    }
}
