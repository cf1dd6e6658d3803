/*
 * Makes every occurrence of a phrase in a TextView clickable with a chosen underline style. The
 * helper wraps the text in a SpannableString, adds one ClickSpan per match and installs
 * LinkMovementMethod, without which the view would not route touches to the spans.
 */
package com.lanlelor.android.utils;

import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A clickable part of a TextView's text.
 */
public class ClickSpan extends ClickableSpan {

    private final boolean underline;
    private final Runnable onClick;

    public ClickSpan(boolean underline, Runnable onClick) {
        this.underline = underline;
        this.onClick = onClick;
    }

    @Override
    public void onClick(View widget) {
        // A null action makes the span clickable but does nothing.
        if (onClick != null) onClick.run();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Applied after the default style, so the constructor flag overrides the default underline
        // while keeping the link colour.
        ds.setUnderlineText(underline);
    }

    /**
     * Makes every occurrence of linkText in the view's text clickable; nothing changes when the
     * text does not contain it.
     */
    public static void linkify(TextView view, String linkText, boolean underline, Runnable onClick) {
        CharSequence text = view.getText();
        String plain = text.toString();
        int start = linkText == null ? -1 : plain.indexOf(linkText);
        // An empty linkText would make the loop below find a match at every position forever, so
        // it returns first.
        if (linkText == null || linkText.isEmpty() || start < 0) {
            return;
        }
        // Built from the original CharSequence, so spans already on the text are kept.
        SpannableString spannable = new SpannableString(text);
        while (start >= 0) {
            spannable.setSpan(new ClickSpan(underline, onClick), start, start + linkText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after the whole match, so matches never overlap. For "aaa" with
            // "aa", only index 0 is linked.
            start = plain.indexOf(linkText, start + linkText.length());
        }
        view.setText(spannable);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
