// Stand-in for the R8 outline class android.support.v4.app.r_2: each method is the platform call it was outlined from.
package android.support.v4.app;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class r_2 {
    public static Intent s(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static ComponentName p(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }

    public static ComponentName q(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }

    public static void k(NotificationChannel channel) {
        channel.enableLights(false);
    }
}
