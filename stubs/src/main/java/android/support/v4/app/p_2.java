// Stand-in for the R8 outline class android.support.v4.app.p_2: each method is the platform call it was outlined from.
package android.support.v4.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class p_2 {
    public static Intent h(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static NotificationChannel q(String name) {
        return new NotificationChannel("Download_Channel", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel d(String name) {
        return new NotificationChannel("Foreground_Channel", name, NotificationManager.IMPORTANCE_LOW);
    }
}
