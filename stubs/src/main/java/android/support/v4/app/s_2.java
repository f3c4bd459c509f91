// Stand-in for the R8 outline class android.support.v4.app.s_2: a NotificationChannel setter with a quiet value.
package android.support.v4.app;

import android.app.NotificationChannel;

public final class s_2 {
    public static void g(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
