// Stand-in for the R8 outline class android.support.v4.app.f_2: getSystemService(NotificationManager.class), outlined twice.
package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

public final class f_2 {
    public static NotificationManager e(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    public static NotificationManager f(Context context) {
        return context.getSystemService(NotificationManager.class);
    }
}
