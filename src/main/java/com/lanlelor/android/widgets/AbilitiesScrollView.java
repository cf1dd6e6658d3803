/*
 * A ScrollView that switches two arrow views as the user scrolls: when the bottom of its last
 * child is reached the up arrow shows, and at the top the down arrow shows. Both arrows must be
 * given through setDownArrow and setUpArrow before hideArrows, showDownArrow or any scroll event.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.lanlelor.android.utils.Log;

public class AbilitiesScrollView extends ScrollView {
    private View mDownArrow , mUpArrow;
    /**
     * Once hideArrows sets this, nothing resets it, so the scroll handler stops changing the
     * arrows for good.
     */
    private boolean arrowsHidden = false;
    public AbilitiesScrollView(Context context , AttributeSet set){
        super(context , set);
    }

    public void hideArrows(){
        arrowsHidden = true;
        mUpArrow.setVisibility(View.INVISIBLE);
        mDownArrow.setVisibility(View.INVISIBLE);
    }

    public void showDownArrow(){
        mUpArrow.setVisibility(View.INVISIBLE);
        mDownArrow.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);


        View view = (View) getChildAt(getChildCount() - 1);
        // Distance between the last child's bottom and the visible bottom edge. For example, a
        // child bottom of 1200, a height of 800 and a scrollY of 400 give 0, so the end counts as
        // reached.
        int diff = (view.getBottom() - (getHeight() + getScrollY()));
        Log.debug("","the scroller: " +  diff + " / " +  getHeight() + " / " + getScrollY());
        if(!arrowsHidden){
            if (diff <= 0) { // if diff is zero or less, then the bottom has been reached
                mDownArrow.setVisibility(View.INVISIBLE);
                mUpArrow.setVisibility(View.VISIBLE);
                super.onScrollChanged(l, t, oldl, oldt);
            }else if(this.getScrollY() <= 0){
                mDownArrow.setVisibility(View.VISIBLE);
                mUpArrow.setVisibility(View.INVISIBLE);
                super.onScrollChanged(l, t, oldl, oldt);
            }
        }

    }

    public void setDownArrow(View view){
        mDownArrow = view;
    }
    public void setUpArrow(View view){
        mUpArrow = view;
    }


}
