// Stand-in for the R8 outline class android.support.v4.app.q_2: each method is the platform call it was outlined from.
package android.support.v4.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class q_2 {
    public static Intent r(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static ComponentName k(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }

    public static ComponentName o(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }

    public static ComponentName q(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }

    public static NotificationChannel f(String name) {
        return new NotificationChannel("AppFiltering_Channel", name, NotificationManager.IMPORTANCE_LOW);
    }
}
