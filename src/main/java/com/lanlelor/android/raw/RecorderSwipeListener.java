/*
 * Maps a horizontal drag over a view to a fraction for a Recorder, but only while it is not
 * recording and a recording exists. Touch-down stores whether playback was on, blocks parent
 * interception and sets the recorder_moving_layout child's width to the finger's x. Moves pause
 * playback and resize the child. Release or cancel re-enables interception, pauses, and passes a
 * clamped fraction of the view width to scrollingReleased.
 */
package com.lanlelor.android.raw;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.widgets.Recorder;

public abstract class RecorderSwipeListener implements View.OnTouchListener {

    private boolean playing=false;
    private Recorder recorder;
    private ViewGroup movingLayout;

    public abstract void scrollingReleased(float value,boolean playing);
    public RecorderSwipeListener(Recorder recorder)
    {
        this.recorder=recorder;
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // When this gate fails, each event is ignored but still consumed by the true return, so
        // touches do nothing during recording or before any recording.
        if(!recorder.isRecording()&&recorder.isDidUserRecord()){
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if(recorder.isPlaying())
                        playing=true;
                    else
                        playing=false;
                    movingLayout=(ViewGroup) view.findViewById(R.id.recorder_moving_layout);
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    setWidthOfLayout(motionEvent.getX());
                    break;
                }
                case MotionEvent.ACTION_MOVE: {

                    if (recorder.isPlaying())
                        this.recorder.pauseRecorder(true);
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
            this.recorder.pauseRecorder(true);

        // With a 300-wide view, x 150 gives 0.5, x past 300 gives 1, and x at or below 0 gives
        // 0.01.
        if(motionEvent.getX()>view.getWidth())
            scrollingReleased(1f,playing);
        else if(motionEvent.getX()<=0)
            scrollingReleased(.01f,playing);
        else
            scrollingReleased(motionEvent.getX() / (float)view.getWidth(),playing);
    }

    private  void setWidthOfLayout(float width)
    {
        // Relies on movingLayout having been set by an earlier touch-down. The float x is
        // truncated, so 123.7 becomes width 123.
        ViewGroup.LayoutParams layoutParams=movingLayout.getLayoutParams();
        layoutParams.width=(int) width;
        movingLayout.setLayoutParams(layoutParams);
    }
}
