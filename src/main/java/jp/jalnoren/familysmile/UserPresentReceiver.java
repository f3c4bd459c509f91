/*
 * Restarts app filtering when the device is unlocked, unless the account is stopped. If
 * DeviceUtils reports the real-tasks permission, or the API level is below 26 or is 33 and above,
 * it starts AppFilteringService with startService and ignores any failure. On API 26 to 32 without
 * that permission it launches AnshinFilterForegroundService with startForegroundService and passes
 * appFlags 4.
 */
package jp.jalnoren.familysmile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.jalnoren.familysmile.appwatch.AppFilteringService;
import support.DeviceUtils;

public class UserPresentReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if(!Intent.ACTION_USER_PRESENT.equals(action)) {
            return;
        }

        if(AccountStore.getInstance().isStopped()) {
            return;
        }
        if(DeviceUtils.hasRealTasksPermission(ctx) || !DeviceUtils.isApi26OrLater() || DeviceUtils.isApi33OrLater()) {
            try {
                Intent i = new Intent(ctx, AppFilteringService.class);
                i.setFlags(4);
                ctx.startService(i);
            }
            catch(Throwable e) {
                // Ignore
            }
        }
        else {
            if(!AccountStore.getInstance().isStopped()) {
                Intent i = new Intent(ctx, AnshinFilterForegroundService.class);
                i.addFlags(2);
                i.putExtra("appFlags", 4);
                ctx.startForegroundService(i);
            }
        }
    }
}
