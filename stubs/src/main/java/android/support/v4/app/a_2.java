// Stand-in for the R8 outline class android.support.v4.app.a_2: the storage permission request (request code 2).
package android.support.v4.app;

import android.app.Activity;

public final class a_2 {
    public static void j(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 2);
    }
}
