/*
 * Runs one HTTP GET on a worker thread and streams the body into the given path. Progress and the
 * final status go to an AsyncTaskMethodsListener on the main thread. Callers stop the task through
 * two flags that the download loop checks between chunks. Once either flag is set, or when no
 * listener is attached, every report is suppressed. onCancelled is the one exception and checks
 * only the stopped flag.
 */
package com.lanlelor.android.service;

import android.content.Context;
import android.os.AsyncTask;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one archive audio file (GET of the URL given to execute) into the file path given to
 * the constructor, and reports the HTTP status: 200 means the file is written; callers fall back
 * to the Parse file on 404. The body is written to a temporary file beside the target and moved
 * over it only when complete, so a cancelled or failed download never leaves a partial file.
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer>
{
	private static final String TAG = "DownloadTask";
	/**
	 * Used for both the connect and the read timeout, so a stalled read fails after 30 s without
	 * data, not after 30 s in total.
	 */
	private static final int TIMEOUT_MILLISEC = 30000;
	/** Status reported when no HTTP answer was received. */
	private static final int NO_RESPONSE = 0;

	private final String filePath;
	private AsyncTaskMethodsListener listener;
	/**
	 * Volatile because the main thread sets these flags while doInBackground reads them inside its
	 * loop.
	 */
	private volatile boolean cancelTask = false;
	private volatile boolean stopped = false;
	private boolean notifyProgress = false;

	/** @param filePath the full path the audio is written to */
	public DownloadTask(Context context, String filePath)
	{
		this.filePath = filePath;
	}

	public void setListener(AsyncTaskMethodsListener listener)
	{
		this.listener = listener;
	}

	/** When set, the task stops writing and reports nothing more. */
	public void setCancelTask(boolean cancelTask)
	{
		this.cancelTask = cancelTask;
	}

	/** Same as setCancelTask: a stopped task reports nothing more. */
	public void setStopped(boolean stopped)
	{
		this.stopped = stopped;
	}

	/** When set, progress is also sent to onArchiveProgress. */
	public void setNotifyProgress(boolean notifyProgress)
	{
		this.notifyProgress = notifyProgress;
	}

	private boolean silenced()
	{
		return cancelTask || stopped || listener == null;
	}

	@Override
	protected void onPreExecute()
	{
		if (!silenced())
			listener.taskPreExecute();
	}

	@Override
	protected Integer doInBackground(String... urls)
	{
		// A missing URL or path returns 0 at once, without opening a connection or touching any
		// file.
		if (urls == null || urls.length == 0 || urls[0] == null || urls[0].isEmpty() || filePath == null)
			return NO_RESPONSE;

		HttpURLConnection connection = null;
		File target = new File(filePath);
		// The partial file sits beside the target in the same directory, so the final renameTo
		// moves it within one folder.
		File temp = new File(filePath + ".part");
		try
		{
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISEC);
			connection.setReadTimeout(TIMEOUT_MILLISEC);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");

			int code = connection.getResponseCode();
			// Any status other than 200, such as 404, is passed through as is, and no file is
			// created or changed.
			if (code != HttpURLConnection.HTTP_OK)
			{
				Log.d(TAG, "archive answered " + code + " for " + urls[0]);
				return code;
			}

			File parent = target.getParentFile();
			// The mkdirs result is not checked. If the folder still does not exist, the
			// FileOutputStream below throws, and the catch reports 0.
			if (parent != null && !parent.exists())
				parent.mkdirs();

			// Is -1 when the server sends no length. In that case no progress is published per
			// chunk, and only the final 100 is sent.
			long total = connection.getContentLengthLong();
			long done = 0;
			int lastPercent = -1;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try
			{
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					// Checked before each write, so a stop takes effect within one 8 KB chunk. The
					// partial file is deleted and 0 is returned.
					if (isCancelled() || cancelTask || stopped)
					{
						out.close();
						temp.delete();
						return NO_RESPONSE;
					}
					out.write(buffer, 0, read);
					done += read;
					if (total > 0)
					{
						// Integer percent of bytes written so far. For example, 4096 of 10000
						// bytes gives 40. A value is published only when it changes, so there are
						// at most 101 updates.
						int percent = (int) (done * 100 / total);
						if (percent != lastPercent)
						{
							lastPercent = percent;
							publishProgress(percent);
						}
					}
				}
			}
			finally
			{
				try
				{
					out.close();
				}
				catch (IOException ignored)
				{
				}
				in.close();
			}

			// The old target is removed before the rename, so the move never has to overwrite. A
			// failed delete is only logged, and the rename result below decides the outcome.
			if (target.exists() && !target.delete())
				Log.d(TAG, "could not replace " + filePath);
			if (!temp.renameTo(target))
				throw new IOException("could not move the download to " + filePath);
			// Guarantees one final 100, for example when the length was unknown and lastPercent is
			// still -1.
			if (lastPercent != 100)
				publishProgress(100);
			return HttpURLConnection.HTTP_OK;
		}
		catch (IOException | RuntimeException e)
		{
			// Covers a failed rename as well as network or file errors. The partial file is
			// removed, and callers see 0, the same as when no answer arrived.
			Log.d(TAG, "archive download failed: " + e);
			temp.delete();
			return NO_RESPONSE;
		}
		finally
		{
			// Runs on every path, including the early return of a non-200 status.
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		if (silenced() || values == null || values.length == 0)
			return;
		// onProgressUpdate always gets the value, while onArchiveProgress gets it only when
		// notifyProgress is set.
		listener.onProgressUpdate(values[0]);
		if (notifyProgress)
			listener.onArchiveProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Integer responseCode)
	{
		if (silenced())
			return;
		// A null result is reported as 0, and both result methods receive the same code.
		int code = responseCode == null ? NO_RESPONSE : responseCode;
		listener.taskPostExecute(code);
		listener.onArchiveResult(code);
	}

	@Override
	protected void onCancelled()
	{
		// Unlike the other callbacks, this one ignores cancelTask and is skipped only when stopped
		// is set or no listener is attached.
		if (listener != null && !stopped)
			listener.onArchiveCancelled();
	}
}
