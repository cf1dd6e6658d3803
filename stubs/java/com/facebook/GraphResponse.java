// Stand-in for the Facebook SDK's GraphResponse (com.facebook), written from the app's callers.
package com.facebook;

public class GraphResponse {
    /**
     * Empty here; the SDK's response also carries the returned JSON object and any error.
     */
    GraphResponse() {
    }
}
