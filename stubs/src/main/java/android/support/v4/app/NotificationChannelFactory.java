// Stand-in for the R8 outline class android.support.v4.app.NotificationChannelFactory: the accessibility reminder's channel.
package android.support.v4.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannelFactory {
    public static NotificationChannel create(String name) {
        return new NotificationChannel("Accessibility_Channel", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void configure(NotificationChannel channel) {
        channel.enableLights(false);
    }
}
