// Stand-in for the R8 outline class android.support.v4.app.t_2: each method is the platform call it was outlined from.
package android.support.v4.app;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class t_2 {
    public static void m(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static ComponentName o(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
