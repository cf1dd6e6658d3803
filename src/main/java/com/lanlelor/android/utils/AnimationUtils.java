/*
 * Slides a view to an absolute x position with an ObjectAnimator, making it visible when the
 * animation starts.
 */
package com.lanlelor.android.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimationUtils
{
	
	/**
	 * The "x" property is the view's left plus its translationX, so to is in parent coordinates
	 * and the move starts from the current x.
	 */
	public static void animateX(final View view,float to,long duration) 
    {
        // Animate the X position
        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "x", to);
        animX.setDuration(duration);
        animX.addListener(new ObjectAnimator.AnimatorListener() 
        {
			
			@Override
			public void onAnimationStart(Animator arg0) 
			{
				// Visibility is set at start, so a hidden view appears as it begins to move;
				// nothing changes it on end or cancel.
				view.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) 
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) 
			{
				
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) 
			{
				
			}
		});
        animX.start();
    }

}
