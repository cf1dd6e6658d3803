/*
 * Animates a view's layout width linearly from its measured width to a target width over a set
 * duration, reporting progress and completion to an AnimationEndedInterface. animate() builds a
 * new ValueAnimator on each call and registers this object as its listener. The cancel flag set in
 * onAnimationCancel therefore reaches animationEnded, which the animator also calls after a
 * cancel. didFinish reports whether the last run has ended, whether or not it was canceled.
 */
package com.lanlelor.android.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.lanlelor.android.raw.listeners.AnimationEndedInterface;

public class RecorderAnimation implements ValueAnimator.AnimatorListener
{
	private int destinationWidth;
	private AnimationEndedInterface animationListener;
	private int id;
	private View view;
	private boolean isCanceled=false;
	private boolean finishedAnimation=false;
	public ValueAnimator valueAnimator;
	private int duration;
	
	public boolean didFinish()
	{
		return finishedAnimation;
	}
	@Override
	public void onAnimationCancel(Animator arg0)
	{
		// Set before onAnimationEnd runs, so the listener learns that the run was cut short.
		isCanceled=true;
	}
	@Override
	public void onAnimationEnd(Animator arg0)
	{
		if (animationListener!=null)
			animationListener.animationEnded(id,isCanceled);
		finishedAnimation=true;
	}
	
	@Override
	public void onAnimationRepeat(Animator arg0)
	{
		
	}

	@Override
	public void onAnimationStart(Animator arg0)
	{
		isCanceled=false;
		finishedAnimation=false;
	}
	/**
	 * Only affects the next animate(); an animator already running keeps its own duration.
	 */
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	/**
	 * Takes a fraction of the target width; for example, 0.25 with a 400 px target sets the width
	 * to 100. The view must already have layout params.
	 */
	public void setProgressBarInitialWidth(float startInitialWidth)
	{
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.width=(int) ((startInitialWidth)*destinationWidth);
		view.setLayoutParams(layoutParams);
	}
	public RecorderAnimation(View view,int id,int duration,int width, AnimationEndedInterface animationListener)
	{
		this.view=view;
		this.id=id;
		this.animationListener=animationListener;
		this.duration=duration;
		this.destinationWidth=width;
	}

	public void animate()
	{
		// A negative duration skips the run; zero still runs and ends at once.
		if (duration<0)
			return;
		isCanceled=false;
		// Starts from getMeasuredWidth, so a view that has not been measured yet starts at 0
		// instead of its layout width.
		valueAnimator=ValueAnimator.ofInt(view.getMeasuredWidth(), destinationWidth);
		Log.i("", "the value animator: "+ view.getMeasuredWidth()+" "+destinationWidth);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
		    @Override
		    public void onAnimationUpdate(ValueAnimator valueAnimator)
		    {
				int val = (Integer) valueAnimator.getAnimatedValue();
				Log.i("", "the value animator: "+ "value"+val);
				if (animationListener!=null)
					animationListener.animationProgressCallback(duration,valueAnimator.getCurrentPlayTime());
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.width=val;
				view.setLayoutParams(layoutParams);
		    }
		});
		valueAnimator.addListener(this);
		valueAnimator.setInterpolator(new LinearInterpolator());
		valueAnimator.setDuration(duration);
		valueAnimator.start();
	}
}
