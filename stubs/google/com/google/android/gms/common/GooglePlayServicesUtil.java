// Stand-in for the Google Play services client library (the Play services app can't be had here).
// It always answers that Play services are missing.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    // Play services' own code for "service missing"
    private static final int SERVICE_MISSING = 1;

    public static int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
