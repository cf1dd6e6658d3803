/*
 * Sends a GET request for a URL through one shared Volley queue and turns the string reply into a
 * yes/no result for the single static VolleyListener. Both callbacks call the listener directly,
 * so setVolleyListener must run before a reply arrives. Network failures go to resultError and
 * every other outcome goes to resultSuccessful, always with -1 as the second argument.
 */
package com.lanlelor.android.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lanlelor.android.raw.listeners.VolleyListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyCallUtils
{
    public static Context mContext;
    public static RequestQueue queue;
    /**
     * Shared by every request, and the callbacks read this field when they run, so replacing it
     * sends replies of requests still in flight to the new listener.
     */
    public static VolleyListener volleyListener;

    public static void setVolleyListener(VolleyListener volleyListener)
    {
        VolleyCallUtils.volleyListener = volleyListener;
    }

    public static void makeRequest(Context context, String url)
    {
        // The queue is built once on the application context and reused by later calls.
        if(queue == null)
        {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }

// Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        try
                        {
                            // An empty body counts as a positive result without any parsing.
                            if(response.isEmpty())
                            {
                                volleyListener.resultSuccessful(true , -1);
                            }
                            else
                            {
                                JSONObject jsonObject = new JSONObject(response);

                                // getInt throws JSONException when the key is absent or its value
                                // cannot be read as an int, which lands in the catch below.
                                int responseCode = jsonObject.getInt("resultcode");
                                // Codes up to 3, including 0 and negatives, give true; e.g.
                                // resultcode 3 gives true and 4 gives false.
                                if(responseCode<=3)
                                {
                                    // someone is with me
                                    volleyListener.resultSuccessful(true , -1);
                                }
                                else
                                {
                                    // no one is with me
                                    volleyListener.resultSuccessful(false , -1);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            // A body that is not valid JSON, or that lacks resultcode, also
                            // reports true, the same as an empty body.
                            volleyListener.resultSuccessful(true , -1);
                        }
                        Log.i(",", "the response is: " + response);
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i(",", "the error is: " + error);
                // Volley calls this for failures such as timeouts or non-2xx status codes, and the
                // error object is handed to the listener as it is.
                volleyListener.resultError(error , -1);
            }
        });

// Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
}
