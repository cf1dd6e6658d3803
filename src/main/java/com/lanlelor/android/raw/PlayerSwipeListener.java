/*
 * Turns a drag across a view into a position fraction for a Player. Touch-down records whether the
 * player was playing, finds the recorder_moving_layout child and stops the parent from
 * intercepting. Each move pauses playback and sets that child's width to the finger's x. Release
 * or cancel pauses again, clamps x against the view width and passes the fraction, with the
 * recorded flag, to the subclass's scrollingReleased.
 */
package com.lanlelor.android.raw;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.widgets.Player;

public abstract class PlayerSwipeListener implements View.OnTouchListener {

    /**
     * Playback state at the last touch-down, kept so the subclass can decide whether to resume
     * after the drag.
     */
    private boolean playing=false;
    private Player player;
    private ViewGroup movingLayout;


    public abstract void scrollingReleased(float value,boolean playing);
    public PlayerSwipeListener(Player player)
    {
        this.player=player;
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if(player.isPlaying())
                        playing=true;
                    else
                        playing=false;
                    movingLayout=(ViewGroup) view.findViewById(R.id.recorder_moving_layout);
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    setWidthOfLayout(motionEvent.getX());
                    break;
                }
                case MotionEvent.ACTION_MOVE: {

                    if (player.isPlaying())
                        this.player.pausePlayer(true);
                    setWidthOfLayout(motionEvent.getX());
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    doAction(view, motionEvent);
                    break;
                }

            }
        // Always consumes the event, so the view keeps getting the rest of the gesture.
        return true;
    }

    private void doAction(View view, MotionEvent motionEvent) {
        view.getParent().requestDisallowInterceptTouchEvent(false);
        if(player.isPlaying())
            this.player.pausePlayer(true);
        Log.i("","the values here: "+motionEvent.getX()+" "+view.getWidth());

        // With a 400-wide view, x 100 gives 0.25, x 450 gives 1, and x 0 or below gives 0.01.
        if(motionEvent.getX()>view.getWidth())
            scrollingReleased(1f,playing);
        else if(motionEvent.getX()<=0)
            scrollingReleased(.01f,playing);
        else
            scrollingReleased(motionEvent.getX() / (float)view.getWidth(),playing);
    }

    private  void setWidthOfLayout(float width)
    {
        if (movingLayout!=null) {
            ViewGroup.LayoutParams layoutParams = movingLayout.getLayoutParams();
            layoutParams.width = (int) width;
            movingLayout.setLayoutParams(layoutParams);
        }
    }
}
