package com.lanlelor.android.service;

/**
 * Callback used by Services as reaction after the service is done with doing a task.
 * ServiceManager calls it once, on the main thread, with a single ResponseData.
 */
public interface CallBack
{
	/**
	 * The number and types of data depend on the service invoking it.
	 */
	void run(Object... data);
}
