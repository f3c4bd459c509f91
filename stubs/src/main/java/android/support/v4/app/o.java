// Stand-in for the R8 outline class android.support.v4.app.o: each method is the platform call it was outlined from.
package android.support.v4.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class o {
    /** Outline remnant before channel creation; it has no visible effect. */
    public static void h() {
    }

    public static Intent m(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static NotificationChannel n(String name) {
        return new NotificationChannel("DataSaver_Channel", name, NotificationManager.IMPORTANCE_LOW);
    }
}
