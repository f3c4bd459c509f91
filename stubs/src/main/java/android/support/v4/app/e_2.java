// Stand-in for the R8 outline class android.support.v4.app.e_2: each method is the platform call it was outlined from.
package android.support.v4.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

public final class e_2 {
    /** The phone permission request (request code 1). */
    public static void m(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 1);
    }

    public static NotificationManager f(Context context) {
        return context.getSystemService(NotificationManager.class);
    }
}
