// Stand-in for the R8 outline class android.support.v4.app.NotificationChannelOptions: a channel setter with a quiet value.
package android.support.v4.app;

import android.app.NotificationChannel;

public final class NotificationChannelOptions {
    public static void apply(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
