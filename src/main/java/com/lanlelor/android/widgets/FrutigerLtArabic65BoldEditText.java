/*
 * An EditText that picks its typeface from the assets fonts folder by the app's current language
 * ID, once at construction. A language ID not matched below keeps the default typeface, and a
 * later language change does not restyle fields that already exist.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.utils.MyUtility;

public class FrutigerLtArabic65BoldEditText extends EditText {

    /**
     * File names inside the assets fonts folder; English, Portuguese, Spanish and French share one
     * file.
     */
    private String arabicFont    = "FrutigerLTArabic-65Bold.ttf";
    private String englishFont    = "TCB.TTF";
    private String turkishFont  = "AndikaNewBasic-B.ttf";
    private String portugueseFont  = "TCB.TTF";
    private String spanishFont  = "TCB.TTF";
    private String frenchFont  = "TCB.TTF";

    public FrutigerLtArabic65BoldEditText(Context context) {
        super(context);
        init();
    }

    public FrutigerLtArabic65BoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FrutigerLtArabic65BoldEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setFont(String asset) {
        // In the layout editor no font is loaded, so previews use the default typeface.
        if (!isInEditMode()) {
            // createFromAsset throws at runtime if the path has no matching asset, so each name
            // above must match a file in the fonts folder.
            Typeface font = Typeface
                    .createFromAsset(getContext().getAssets(), asset);
            setTypeface(font);
        }
    }

    private void init() {
        // determinate which font should be applied to this EditText
        if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getValue()) {
            setFont("fonts/" + arabicFont);
        }
        else if (MyUtility.getCurrentLanguageId() == MpLanguages.English.getValue()) {
            setFont("fonts/" + englishFont);
        }
        else if (MyUtility.getCurrentLanguageId() == MpLanguages.Turkey.getValue()) {
            setFont("fonts/" + turkishFont);
        }
        else if (MyUtility.getCurrentLanguageId() == MpLanguages.Portuguese.getValue()) {
            setFont("fonts/" + portugueseFont);
        }
        else if (MyUtility.getCurrentLanguageId() == MpLanguages.Spanish.getValue()) {
            setFont("fonts/" + spanishFont);
        }
        else if (MyUtility.getCurrentLanguageId() == MpLanguages.French.getValue()) {
            setFont("fonts/" + frenchFont);
        }
    }
}
