/*
 * Keeps two optional arrow views in step with the horizontal scroll position. Every scroll change,
 * newly set arrow or jump to either end calls updateArrows, which compares the child's right edge
 * with the visible area. The arrows are tinted whenever both a tint and an arrow are present,
 * whichever is set first.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * Horizontal strip of the subscription's features with an arrow on each side: the down (right)
 * arrow shows while more items lie to the right, the up (left) arrow while items lie to the left.
 */
public class SubscribeScrollView extends HorizontalScrollView {
    private View mDownArrow, mUpArrow;
    /**
     * 0 means no tint has been set, and tint then leaves the arrow as it is.
     */
    private int arrowTint = 0;

    public SubscribeScrollView(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * The colour resource is applied to the arrows set before and after this call.
     */
    public void setArrowTintColor(int colorRes) {
        arrowTint = ContextCompat.getColor(getContext(), colorRes);
        tint(mDownArrow);
        tint(mUpArrow);
    }

    private void tint(View arrow) {
        if (arrowTint != 0 && arrow instanceof ImageView)
            ((ImageView) arrow).setImageTintList(ColorStateList.valueOf(arrowTint));
    }

    public void setDownArrow(View view) {
        mDownArrow = view;
        tint(view);
        updateArrows();
    }

    public void setUpArrow(View view) {
        mUpArrow = view;
        tint(view);
        updateArrows();
    }

    public void scrollToStart() {
        fullScroll(FOCUS_LEFT);
        // Sets the position directly so that updateArrows below already sees scrollX 0.
        scrollTo(0, 0);
        updateArrows();
    }

    public void scrollToEnd() {
        fullScroll(FOCUS_RIGHT);
        // The child's full width is more than can be scrolled; HorizontalScrollView clamps
        // scrollTo to the last reachable position.
        if (getChildCount() > 0) scrollTo(getChildAt(0).getWidth(), 0);
        updateArrows();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateArrows();
    }

    private void updateArrows() {
        if (getChildCount() == 0) return;
        // Pixels of the content still right of the visible area.
        int right = getChildAt(0).getRight() - (getWidth() + getScrollX());
        // E.g. a child right edge of 1000, a width of 400 and scrollX 600 give 0 and hide the down
        // arrow; INVISIBLE keeps the arrow's space in the layout.
        if (mDownArrow != null) mDownArrow.setVisibility(right > 0 ? VISIBLE : INVISIBLE);
        if (mUpArrow != null) mUpArrow.setVisibility(getScrollX() > 0 ? VISIBLE : INVISIBLE);
    }
}
