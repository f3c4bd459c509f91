// Stand-in for the obfuscated switch map com.google.android.gms.internal.measurement.f_2: filter mode to case.
package com.google.android.gms.internal.measurement;

public final class f_2 {
    /** FilterConfig.mode 1 (allow) -> 0 (show the page), 2 (block) -> 1 (show the block page). */
    public static int a(int mode) {
        return mode - 1;
    }
}
