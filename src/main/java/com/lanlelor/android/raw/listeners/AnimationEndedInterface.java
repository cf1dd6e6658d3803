/*
 * Callbacks for an animation's end, with its cancel flag, and its progress.
 */
package com.lanlelor.android.raw.listeners;

public interface AnimationEndedInterface
{
	void animationEnded(int id,boolean isCanceled);
	void animationProgressCallback(long totalTime,long currentPlaytime);
}
