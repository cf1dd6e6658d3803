/*
 * Sets a bundled font from the assets "fonts/" folder when the view is built. The Arabic app
 * language gets one font file, and every other language gets the other.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.utils.MyUtility;

public class BarshiaTextView extends TextView {
	private String arabicFont = "BArshia.ttf";
	private String englishFont = "Papyrus.TTF";

	public BarshiaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyLanguageFont();
	}

	private void applyLanguageFont() {

		if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId()) {
			setFont("fonts/" + arabicFont);
		} else {
			setFont("fonts/" + englishFont);
		}
	}

	public void setFont(String p) {
		// In the layout editor, no font is loaded and the default typeface stays.
		if(isInEditMode()) return;
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), p);
		setTypeface(tf);
	}
}
