/*
 * A ListView that decides, for each touch, whether its parent may intercept the gesture. While
 * enableListScrolling is set, down and move events ask the parent not to intercept, so the list
 * keeps the scroll. Once a scroll reaches the top or bottom limit, the flag clears and the parent
 * can take over again. It stays cleared until enableListScrolling() is called again.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lanlelor.android.utils.Log;

public class CommentsListView extends ListView
{
    private boolean enableListScrolling = false;
    /**
     * Last action code seen, used only in log output; it is -1 before the first touch.
     */
    private int previousEvent = -1;

    public CommentsListView(Context context)
    {
        super(context);
        initialize();
    }

    public CommentsListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public CommentsListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void enableListScrolling()
    {
        enableListScrolling = true;
    }

    public void initialize()
    {
        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("" , "the on touch event is: " + previousEvent + " / " + event.getAction());
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        Log.i("" , "enabling the list view down " + enableListScrolling);
                        requestDisallowInterceptTouchEvent(enableListScrolling);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        Log.i("" , "enabling the list view move " + enableListScrolling);
                        requestDisallowInterceptTouchEvent(enableListScrolling);
                        break;
                }
                previousEvent = event.getAction();
                // Returning false lets ListView's own touch handling run, so the list still
                // scrolls.
                return false;
            }
        });
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
    {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedY is true when a vertical scroll runs past the first or last row and is held at
        // the limit.
        if(clampedY)
        {
            enableListScrolling = false;
        }
        Log.i("" , "the values are: " + scrollX + " / " + scrollY + " / " + clampedX + " / " + clampedY);
    }
}
