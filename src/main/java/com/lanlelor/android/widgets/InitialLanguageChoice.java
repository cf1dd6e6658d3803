/*
 * Builds a vertical, centred pair of TextViews entirely in code, with no layout file. The
 * constructor sizes and hides the entry, setup fills its two texts and picks the name's font, and
 * addTo attaches it to a parent at full width; the entry becomes visible only when its owner
 * changes the visibility.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One entry of the first-launch language picker on the splash screen: the language's own name
 * over its label. It starts hidden; the splash screen shows the entries of the languages the
 * configuration offers and sets their touch listeners.
 */
public class InitialLanguageChoice extends LinearLayout {

    private TextView nameView;
    private TextView labelView;

    public InitialLanguageChoice(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 10 dp converted to pixels for the screen, e.g. 20 px at a density of 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        nameView.setGravity(Gravity.CENTER);
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setGravity(Gravity.CENTER);
        addView(nameView);
        addView(labelView);
        // GONE rather than INVISIBLE, so hidden entries take no space in the parent.
        setVisibility(GONE);
    }

    /**
     * arabicScript: the name is written in Arabic script and gets the Arabic font.
     */
    public void setup(String name, String label, boolean arabicScript) {
        nameView.setText(name);
        labelView.setText(label);
        // Only the name's font changes; the label keeps the default typeface.
        if (!isInEditMode()) {
            String font = arabicScript ? "fonts/GE Dinar One Bold.otf" : "fonts/Redressed.ttf";
            nameView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), font));
        }
    }

    public void addTo(ViewGroup parent) {
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
