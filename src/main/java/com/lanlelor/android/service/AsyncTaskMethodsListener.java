package com.lanlelor.android.service;

/**
 * Listener of a DownloadTask. Callers override only what they need: the player and recorders use
 * taskPreExecute / onProgressUpdate / taskPostExecute, the archive handler uses the onArchive*
 * methods. Every method runs on the main thread.
 */
public abstract class AsyncTaskMethodsListener
{
	/** Before the download starts. */
	public void taskPreExecute()
	{
	}

	/** Download progress in percent (0-100). */
	public void onProgressUpdate(int progress)
	{
	}

	/**
	 * The download finished: the HTTP status (200 = the file is written, 404 = not in the archive),
	 * or 0 when no answer was received.
	 */
	public void taskPostExecute(int responseCode)
	{
	}

	/** Same as onProgressUpdate, sent only when the task's notifyProgress flag is set. */
	public void onArchiveProgress(int progress)
	{
	}

	/** Same as taskPostExecute, for the archive handler. */
	public void onArchiveResult(int responseCode)
	{
	}

	/** The task was cancelled before it finished. */
	public void onArchiveCancelled()
	{
	}
}
