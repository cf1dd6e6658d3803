package com.lanlelor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that shrinks its font in 2 px steps until the text fits its layout box, never below
 * minTextSize, and can ellipsize the last visible line.
 */
public abstract class AutoResizeTextViewForReusability extends TextView {

    /**
     * Read during field initialisation, before subclass constructors set a font, so it holds the
     * size from the XML attributes.
     */
    private float originalTextSize = getTextSize();

    // Minimum text size for this text view
    private float minTextSize = 10;

    private boolean needsResize = false;

    private boolean ellipsize = true;

    private float maxTextSize = getTextSize();

    private float currentTextSize = 0;

    private float lineSpacingMult = 1;

    private float lineSpacingAdd = 0.1f;

    public AutoResizeTextViewForReusability(Context context, AttributeSet attrs) {
        this(context, attrs, 0);


    }

    private int measureHeight(CharSequence source, TextPaint paint,
                              int textAreaWidth, float textSize) {
        TextPaint paintCopy = new TextPaint(paint);
        paintCopy.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(source, paintCopy,
                textAreaWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMult,
                lineSpacingAdd, true);
        return layout.getHeight();
    }

    private int measureWidth(CharSequence source, TextPaint paint,
                             int textAreaWidth, float textSize) {
        TextPaint paintCopy = new TextPaint(paint);
        paintCopy.setTextSize(textSize);
        // Measures the whole text as one line, so long text can shrink even when it would wrap to
        // fit.
        return (int) paintCopy.measureText(String.valueOf(source));
    }

    protected abstract String getTypeFaceOfTheTextView();

    public void resetTextSize() {
        if (originalTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);

            currentTextSize = originalTextSize;
        }
    }

    public void resizeText(int width, int height) {
        CharSequence text = getText();

        // Do not resize if the view does not have dimensions or there is no
        // text or if originalTextSize has not been initialized
        if (text == null || text.length() == 0 || height <= 0 || width <= 0
                || originalTextSize == 0) {
            return;
        }
        // The asset font is loaded on every resize and set on the paint.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                getTypeFaceOfTheTextView());
        // Get the text view's paint object
        TextPaint textPaint = getPaint();
        textPaint.setTypeface(typeface);
        // Start from the maximum text size
        float targetTextSize = maxTextSize;

        // Get the required text height
        int textHeight = measureHeight(text, textPaint, width,
                targetTextSize);
        int textWidth = measureWidth(text, textPaint, width, targetTextSize);

        // Until we either fit within our text view or we had reached our min
        // text size, incrementally try smaller sizes
        while (((textHeight >= height) || (textWidth >= width ))
                && (targetTextSize > minTextSize)) {

            targetTextSize = Math.max(targetTextSize - 2, minTextSize);

            textHeight = measureHeight(text, textPaint, width, targetTextSize);
            textWidth = measureWidth(text, textPaint, width, targetTextSize);
        }

        // If we had reached our minimum text size and still don't fit, append
        // an ellipsis
        if (ellipsize && targetTextSize == minTextSize && textHeight > height) {
            StaticLayout layout = new StaticLayout(text, new TextPaint(
                    textPaint), width, Layout.Alignment.ALIGN_NORMAL,
                    lineSpacingMult, lineSpacingAdd, false);
            if (layout.getLineCount() > 0) {
                // The line that crosses the height limit is excluded, so the ellipsis goes on the
                // last fully visible line.
                int lastLine = layout.getLineForVertical(height) - 1;
                if (lastLine < 0) {
                    setText("");
                } else {
                    int start = layout.getLineStart(lastLine);
                    int end = layout.getLineEnd(lastLine);
                    float lineWidth = layout.getLineWidth(lastLine);
                    float ellipseWidth = textPaint.measureText("...");
                    // Trims characters from the end of that line until the line plus the ellipsis
                    // fits the width.
                    while (width < lineWidth + ellipseWidth && end > start) {
                        lineWidth = textPaint.measureText(text.subSequence(
                                start, --end).toString());
                    }
                    setText(text.subSequence(0, end) + "...");
                }
            }
        }

        // Apply the fitted size, line spacing and typeface
        setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        setLineSpacing(lineSpacingAdd, lineSpacingMult);
        setTypeface(typeface);

        // Reset force resize flag
        needsResize = false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs before super.onLayout so the new size is in effect when the text lays out.
        if (changed || needsResize) {
            int widthLimit = (r - l) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            int heightLimit = (b - t) - getCompoundPaddingBottom()
                    - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }


        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // Each text change starts again from the original size, so a shrunk size from earlier text
        // does not carry over.
        needsResize = true;
        // Since this view may be reused, it is good to reset the text size
        resetTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingMult = mult;
        lineSpacingAdd = add;

    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // Any explicit size becomes the new reset target for resetTextSize.
        this.originalTextSize = this.getTextSize();
    }


    public void setmMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }

    public AutoResizeTextViewForReusability(Context context,
                                            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        this.originalTextSize = this.getTextSize();
    }




}
