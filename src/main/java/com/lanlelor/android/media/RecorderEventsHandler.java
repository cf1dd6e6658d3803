/*
 * Wraps an Android CountDownTimer that ticks every 100 ms, saves the time left in remainingTime
 * and forwards each tick and the end to one listener. The start methods differ only in how they
 * compute the length: the scaled ones divide by the current playback speed, while the raw and
 * remaining ones do not. setRemainingTime lets a caller store a seek position in the same field.
 */
package com.lanlelor.android.media;

import android.os.CountDownTimer;

public class RecorderEventsHandler {

    private RecorderTimerListener listener;
    private CountDownTimer timer;
    private long remainingTime = 300000;

    private void startTimer(long millis) {
        timer = new CountDownTimer(millis, 100) {
            @Override
            public void onTick(long left) {
                remainingTime = left;
                if (listener != null)
                    listener.onTick2(0, 0);
            }

            @Override
            public void onFinish() {
                // A last tick with 0 left is sent before onFinish, so the listener draws a full
                // bar first.
                onTick(0);
                if (listener != null)
                    listener.onFinish();
            }
        };
        timer.start();
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public void cancelTimer()
    {
        if (timer != null)
            timer.cancel();
    }

    public void resetTimer(long duration)
    {
        cancelTimer();
        startTimer((long)(duration / RecorderMediaUtils.getSpeedRate()));
    }

    public void setRemainingTime(long ms)
    {
        remainingTime = ms;
    }

    public void setListener(RecorderTimerListener listener) {
        this.listener = listener;
    }

    public void startTimerWithOffset(long recordLimitMillis, int duration) {
        startTimer((long) ((recordLimitMillis - duration) / RecorderMediaUtils.getSpeedRate()));
    }

    public void startTimerScaled(long recordLimitMillis) {
        startTimer((long) (recordLimitMillis / RecorderMediaUtils.getSpeedRate()));
    }

    public void startTimerRaw(long millis)
    {
        startTimer(millis);
    }

    /**
     * For example, a total of 60,000 with 20,000 elapsed runs for 40,000 ms, unscaled by speed.
     */
    public void startTimerRemaining(long total, int elapsed) {
        startTimer(total - elapsed);
    }

    public void stopTimer() {
        if (timer != null)
            timer.cancel();
    }

    /**
     * This class passes 0, 0 to onTick2; listeners read getRemainingTime instead.
     */
    public interface RecorderTimerListener {
        void onTick2(float percent, long ms);
        void onFinish();
    }
}
