// Stand-in for the R8 outline class android.support.v4.app.c_2: the notification permission request (request code 3).
package android.support.v4.app;

import android.app.Activity;

public final class c_2 {
    public static void k(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 3);
    }
}
