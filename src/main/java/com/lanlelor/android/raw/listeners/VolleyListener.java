/*
 * Callback for a Volley request. The same requestCode lets one listener tell several requests
 * apart.
 */
package com.lanlelor.android.raw.listeners;

import com.android.volley.VolleyError;

/**
 * Result of a Volley request; requestCode identifies the request (-1 when unused).
 */
public interface VolleyListener {

    void resultSuccessful(boolean success, int requestCode);

    void resultError(VolleyError error, int requestCode);
}
