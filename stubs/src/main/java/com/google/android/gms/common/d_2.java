// Stand-in for the obfuscated Google Play services GoogleApiAvailabilityLight (com.google.android.gms.common.d_2).
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class d_2 {
    /** GOOGLE_PLAY_SERVICES_VERSION_CODE */
    public static final int a = 12451000;

    /** isGooglePlayServicesAvailable(): 0 = success, 1 = missing, 2 = update required. */
    public int d(Context context, int minVersion) {
        try {
            return context.getPackageManager().getPackageInfo("com.google.android.gms", 0).getLongVersionCode() < minVersion ? 2 : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
