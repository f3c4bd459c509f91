/*
 * Reacts to a package-changed broadcast. If the service's watch thread exists and the account is
 * not stopped, it waits two seconds on the receiving thread and restarts the foreground
 * notification. Either way it then unregisters the receiver held in the service's filterReceiver
 * field and clears that field.
 */
package jp.jalnoren.familysmile.appwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.jalnoren.familysmile.AccountStore;

final class PackageChangeReceiver extends BroadcastReceiver
{
    IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
    final AppFilteringService appService;

    PackageChangeReceiver(AppFilteringService service) {
        this.appService = service;
        // Package broadcasts carry a package: URI, and a filter without this data scheme would not
        // match them.
        filter.addDataScheme("package");
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
            if (appService.watchThread != null && !AccountStore.getInstance().isStopped()) {
                // 少し待ってからフォアグラウンド通知を再開する
                try { Thread.sleep(2000); } catch (InterruptedException e) {}
                appService.startForegroundNotification();
            }
            appService.unregisterReceiver(appService.filterReceiver);
            appService.filterReceiver = null;
        }
    }
};
