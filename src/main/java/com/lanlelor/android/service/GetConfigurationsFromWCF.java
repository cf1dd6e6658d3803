/*
 * Fetches a URL with a blocking HTTP GET and parses the whole response body as one JSON object.
 * SendHttpGet builds a new DefaultHttpClient with 30-second connect and read timeouts for each
 * call, runs the request, reads the entity line by line into one buffer and hands the text to
 * JSONObject. The last HttpResponse is kept in an instance field. A thrown error, or a response
 * with no entity, yields null instead of an exception.
 */
package com.lanlelor.android.service;

import com.lanlelor.android.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class GetConfigurationsFromWCF
{
	private static final String TAG = "HttpClient";

	    /**
	     * Used for both the connection timeout and the socket read timeout: 30000 ms, so one slow
	     * step can take up to 30 seconds.
	     */
	    private static final int TIMEOUT_MILLISEC = 30000;

	    private HttpResponse response;

	    /**
	     * Returns null when the request throws, when the entity is missing or when the body is not
	     * valid JSON, so callers must check for null. The HTTP status code is never checked, so
	     * any response whose body parses as JSON is returned.
	     */
	    public JSONObject SendHttpGet(String URL)
	    {
	        HttpEntity entity;
	        StringBuilder text = new StringBuilder();

	        try
	        {
	            BasicHttpParams httpParameters = new BasicHttpParams();
	            HttpConnectionParams.setConnectionTimeout(httpParameters,
	                    TIMEOUT_MILLISEC);
	            HttpConnectionParams.setConnectionTimeout(httpParameters,
	                    TIMEOUT_MILLISEC);
	            // The socket timeout limits how long a read may wait for data once the connection
	            // is open.
	            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
	            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	            HttpGet httpget = new HttpGet(URL);

	            // Start time for the elapsed-time log below.
	            long t = System.currentTimeMillis();

	            response = httpclient.execute(httpget);
	            // Get hold of the response entity
	            entity = response.getEntity();
	            Log.i(TAG,
	                    "HTTPResponse received in ["
	                            + (System.currentTimeMillis() - t) + "ms]");

	            // If the response does not enclose an entity, there is no need
	            // to worry about connection release

	            if (entity != null)
	            {

	                // A Simple JSON Response Read
	                Log.i("dev", "not Empty entity");
	                InputStream instream = entity.getContent();
	                try
	                {
	                    // InputStreamReader without a charset uses the platform default, which on
	                    // Android is UTF-8.
	                    BufferedReader reader = new BufferedReader(
	                            new InputStreamReader(instream));

	                    String line = null;
	                    // readLine drops line terminators, so a multi-line body is joined without
	                    // newlines; JSON parsing is unaffected because whitespace between tokens
	                    // is optional.
	                    while ((line = reader.readLine()) != null)
	                    {
	                        text.append(line);
	                    }

	                    Log.i("success", text.toString());

	                    // A Simple JSONObject Creation
	                    JSONObject json = new JSONObject(text.toString());

	                    return json;

	                }
	                finally
	                {
	                    // In a finally block the close runs both after the return above and when
	                    // reading or parsing throws.
	                    instream.close();

	                }

	            }

	        }
	        catch (Exception e)
	        {
	            // The error is only printed, and control falls through to return null.
	            e.printStackTrace();
	        }

	        return null;
	    }
}
