/*
 * Sends JSON requests to the service's named methods on a shared thread pool and hands the result
 * to a CallBack on the main thread. The URL is built from a base URL and a suffix read from
 * resources, then a trailing slash and the method name. With the fallback enabled, the same
 * request is repeated on a second base URL when the first gives no answer or a 5xx. Failures never
 * throw to the caller. They arrive as a ResponseData with status 0 and an error message.
 */
package com.lanlelor.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.utils.MyUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP calls to the service (stubs/server/SERVICE-CONTRACT.md). Each call is
 * {serviceUrl}{mp_api_suffix}{method}; its CallBack runs once, on the main thread, with one
 * ResponseData holding the status and the body as received (statusCode 0 when nothing answered).
 */
public class ServiceManager
{
	private static final String TAG = "ServiceManager";
	private static final int TIMEOUT_MILLISEC = 30000;

	private static final String SEND_CONTACT_US = "SendContactUs";
	private static final String SEND_CONTACT_US_WITH_FILES = "SendContactUsWithFiles";
	private static final String SEND_CONTACT_REQUEST = "SendContactRequest";
	private static final String CREATE_SHARE_LINK = "CreateShareLink";
	private static final String GET_CUSTOM_SHORT_URL = "GetCustomShortURL";
	private static final String GET_PROXY_INFO = "GetProxyInfo";

	/**
	 * A cached pool starts a thread whenever none is idle, so concurrent calls are not queued
	 * behind one another.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	/**
	 * Bound to the main looper, so every CallBack runs on the UI thread whichever thread issued
	 * the call.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final Context context;
	/** When true, a call that gets no answer or a 5xx from the service URL is repeated on the fallback URL. */
	private final boolean tryFallback;

	public ServiceManager(boolean tryFallback)
	{
		// Without a context, resource strings are read through MyUtility.getContext().
		this(null, tryFallback);
	}

	public ServiceManager(Context context, boolean tryFallback)
	{
		this.context = context;
		this.tryFallback = tryFallback;
	}

	// ---- the service's methods ----

	/** Contact-us feedback without attachments; the service answers "sent" (a JSON string). */
	public void sendContactUs(String json, CallBack callBack)
	{
		post(SEND_CONTACT_US, json, callBack);
	}

	/** {fileList:[{guidRef, fileExtension}], FeedbackObj:{...}}; the files went before through Upload. */
	public void sendContactUsWithFiles(String json, CallBack callBack)
	{
		post(SEND_CONTACT_US_WITH_FILES, json, callBack);
	}

	/** The forgot-phone-code request; answered "sent". */
	public void sendContactRequest(String json, CallBack callBack)
	{
		post(SEND_CONTACT_REQUEST, json, callBack);
	}

	/** {URL, DNS} -> a JSON string holding the short link. */
	public void createShareLink(String json, CallBack callBack)
	{
		post(CREATE_SHARE_LINK, json, callBack);
	}

	/** {URL, DNS} -> a JSON string holding the short link. */
	public void getCustomShortURL(String json, CallBack callBack)
	{
		post(GET_CUSTOM_SHORT_URL, json, callBack);
	}

	/** Proxy info for the call screens: {error, proxy, country, ISPName}. */
	public void sendRequest(CallBack callBack)
	{
		call("GET", GET_PROXY_INFO, null, callBack);
	}

	// ---- transport ----

	private void post(String method, String json, CallBack callBack)
	{
		// A null payload is sent as "{}", so every POST carries a JSON body.
		call("POST", method, json == null ? "{}" : json, callBack);
	}

	private void call(final String httpMethod, final String method, final String body, final CallBack callBack)
	{
		final List<String> urls = new ArrayList<>();
		// Is null when no service URL is configured. If the fallback is also missing, the list
		// stays empty and the default result below is delivered.
		String main = methodUrl(MyUtility.getServiceUrl(), method);
		if (main != null)
			urls.add(main);
		if (tryFallback)
		{
			String fallback = methodUrl(MyUtility.getFallbackServiceUrl(), method);
			// A fallback equal to the main URL is skipped, so the same endpoint is not called
			// twice.
			if (fallback != null && !fallback.equals(main))
				urls.add(fallback);
		}
		// Read on the caller's thread before the work is queued.
		final String appGuid = string(R.string.app_guid);

		EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Delivered only when the URL list is empty. Otherwise each attempt replaces it.
				ResponseData result = new ResponseData(0, "", "no service URL");
				for (String url : urls)
				{
					// The loop stops at the first status from 1 to 499. For example, 503 from the
					// main URL moves on to the fallback, while 404 stops and is delivered. If
					// every URL fails, the last result is delivered.
					result = execute(httpMethod, url, body, appGuid);
					// Only a missing answer or a server error is worth the fallback.
					if (result.statusCode != 0 && result.statusCode < 500)
						break;
				}
				Log.d(TAG, method + " -> " + result);
				// The log shows the status and the full body of every call.
				deliver(callBack, result);
			}
		});
	}

	private static void deliver(final CallBack callBack, final ResponseData result)
	{
		// Without a callback the request still runs, and only its result is discarded.
		if (callBack == null)
			return;
		MAIN.post(new Runnable()
		{
			@Override
			public void run()
			{
				callBack.run(result);
			}
		});
	}

	/** One HTTP exchange; never throws. */
	private static ResponseData execute(String httpMethod, String url, String body, String appGuid)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISEC);
			connection.setReadTimeout(TIMEOUT_MILLISEC);
			connection.setRequestMethod(httpMethod);
			connection.setRequestProperty("Accept", "application/json");
			// Sent on every request.
			connection.setRequestProperty("Platform", "ANDROID");
			// string() never returns null, so this header is always set, with an empty value when
			// the resource cannot be read.
			if (appGuid != null)
				connection.setRequestProperty("AppGuid", appGuid);
			if (body != null)
			{
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				// The length is the count of UTF-8 bytes, not characters, so "é" counts as 2. A
				// mismatch would make the write fail.
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				try
				{
					out.write(bytes);
				}
				finally
				{
					out.close();
				}
			}
			int code = connection.getResponseCode();
			// Statuses of 400 and above are read from the error stream, so the service's error
			// body still reaches the caller. A null stream becomes "".
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			return new ResponseData(code, readAll(in), null);
		}
		catch (IOException | RuntimeException e)
		{
			// Any failure, including a malformed URL, becomes status 0 with the URL and the
			// exception in errorMessage.
			return new ResponseData(0, "", url + ": " + e);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Always decodes as UTF-8, whatever charset the response declares.
	 */
	private static String readAll(InputStream in) throws IOException
	{
		if (in == null)
			return "";
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		finally
		{
			in.close();
		}
	}

	/** {base}{mp_api_suffix}{method}, or null without a base URL. */
	private String methodUrl(String base, String method)
	{
		if (base == null || base.isEmpty())
			return null;
		// With base B and a suffix S that lacks a trailing slash, the result is B + S + "/" +
		// method. If the suffix cannot be read, it is B + "/" + method.
		String root = base + string(R.string.mp_api_suffix);
		if (!root.endsWith("/"))
			root += "/";
		return root + method;
	}

	private String string(int id)
	{
		// Prefers the context given to the constructor, and "" comes back when no context exists
		// or the lookup throws.
		Context c = context != null ? context : MyUtility.getContext();
		if (c == null)
			return "";
		try
		{
			return c.getString(id);
		}
		catch (RuntimeException e)
		{
			return "";
		}
	}
}
