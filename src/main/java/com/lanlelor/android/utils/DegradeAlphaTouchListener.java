/*
 * Gives a view press feedback by halving its alpha while touched and calling viewIsClicked only
 * when the finger lifts inside the view. Every touch event is consumed, so an OnClickListener set
 * on the same view does not fire. Override viewIsClicked to react.
 */
package com.lanlelor.android.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for buttons: the view fades while pressed and viewIsClicked runs when the finger
 * is lifted inside the view.
 */
public class DegradeAlphaTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                // The down event has to be consumed, or the view would not receive the matching up
                // event.
                return true;
            case MotionEvent.ACTION_UP:
                v.setAlpha(1f);
                // The bounds are in the view's own coordinates, the same space as getX and getY,
                // so lifting outside the view cancels the click.
                Rect rect = new Rect(0, 0, v.getWidth(), v.getHeight());
                // A disabled view still fades, but it never triggers the action.
                if (v.isEnabled() && rect.contains((int) event.getX(), (int) event.getY())) {
                    viewIsClicked(v);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                return true;
        }
        // Moves and other actions are also consumed, without changing the alpha.
        return true;
    }

    public void viewIsClicked(View v) {
    }
}
