// Stand-in for Play services' GooglePlayServicesRepairableException (com.google.android.gms.common),
// written from the app's callers.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    /**
     * This stub takes only a message; the Play services class also carries a connection status
     * code and a repair intent.
     */
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
