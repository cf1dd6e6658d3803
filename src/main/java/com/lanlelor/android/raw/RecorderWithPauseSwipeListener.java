/*
 * Maps a horizontal drag over a view to a fraction for a RecorderWithPause, active only while it
 * is not recording and a recording exists. Touch-down stores whether playback was on and finds the
 * recorder_moving_layout child. Moves pause the player and set the child's width to x. Release or
 * cancel re-enables parent interception, pauses, and reports the fraction plus the stored flag
 * through scrollingReleased.
 */
package com.lanlelor.android.raw;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.widgets.RecorderWithPause;

public abstract class RecorderWithPauseSwipeListener implements View.OnTouchListener {

    private boolean playing=false;
    private RecorderWithPause recorder;
    private ViewGroup movingLayout;


    public abstract void scrollingReleased(float value,boolean playing);
    public RecorderWithPauseSwipeListener(RecorderWithPause recorder)
    {
        this.recorder=recorder;
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if(!recorder.isRecording()&&recorder.isDidUserRecord()){
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if(recorder.isPlaying())
                        playing=true;
                    else
                        playing=false;
                    movingLayout=(ViewGroup) view.findViewById(R.id.recorder_moving_layout);
                    // Stops a scrolling parent from taking over the drag; doAction undoes this on
                    // release.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    setWidthOfLayout(motionEvent.getX());
                    break;
                }
                case MotionEvent.ACTION_MOVE: {

                    if (recorder.isPlaying())
                        this.recorder.pausePlayer(true);
                    setWidthOfLayout(motionEvent.getX());
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    doAction(view, motionEvent);
                    break;
                }

            }
        }
        return true;
    }

    private void doAction(View view, MotionEvent motionEvent) {
        view.getParent().requestDisallowInterceptTouchEvent(false);
        if(recorder.isPlaying())
            this.recorder.pausePlayer(true);

        // An x beyond the width gives 1; any other x is divided by the width, so 75 of 300 gives
        // 0.25.
        if(motionEvent.getX()>view.getWidth())
            scrollingReleased(1f,playing);
        else
            scrollingReleased(motionEvent.getX() / (float)view.getWidth(),playing);
    }

    private  void setWidthOfLayout(float width)
    {
        // Skipped when the touched view has no child with that id.
        if (movingLayout != null) {
            ViewGroup.LayoutParams layoutParams = movingLayout.getLayoutParams();
            layoutParams.width = (int) width;
            movingLayout.setLayoutParams(layoutParams);
        }
    }
}
