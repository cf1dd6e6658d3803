package com.lanlelor.android.service;

/**
 * Callback used by Services as reaction after the service is done with doing a task
 */
public interface CallBackWithProgress
{
	/**
	 * The number and types of data depend on the service invoking it.
	 */
	public void run(Object... data);
	void progress(float progress);
}
