// Stand-in for Play services' AdvertisingIdClient (com.google.android.gms.ads.identifier), written
// from the app's callers. This device has no Play services, so asking for the advertising id
// fails as it does on such a device: GooglePlayServicesNotAvailableException (code 1, SERVICE_MISSING).
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // This stub has no main-thread check; Play services throws IllegalStateException when this
        // is called on the main thread.
        throw new GooglePlayServicesNotAvailableException(1);
    }
}
