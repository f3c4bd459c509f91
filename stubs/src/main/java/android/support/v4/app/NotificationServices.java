// Stand-in for the R8 outline class android.support.v4.app.NotificationServices: getSystemService(NotificationManager.class).
package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationServices {
    public static NotificationManager getManager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }
}
