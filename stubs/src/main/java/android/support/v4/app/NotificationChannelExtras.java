// Stand-in for the R8 outline class android.support.v4.app.NotificationChannelExtras: a channel setter with a quiet value.
package android.support.v4.app;

import android.app.NotificationChannel;

public final class NotificationChannelExtras {
    public static void apply(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
