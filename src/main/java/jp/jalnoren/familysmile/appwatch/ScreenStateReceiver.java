/*
 * Receiver owned by AppFilteringService that starts filtering when the screen turns on and stops
 * it when the screen turns off. On screen off, if DeviceUtils reports no real task permission, it
 * also starts a helper service chosen by API level, then tells the application that the screen is
 * off. Actions other than these two are ignored.
 */
package jp.jalnoren.familysmile.appwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.AnshinFilterForegroundService;
import jp.jalnoren.familysmile.FamilySmile;
import support.DeviceUtils;

final class ScreenStateReceiver extends BroadcastReceiver
{
    final AppFilteringService service;
    /**
     * Filters for the two actions onReceive handles.
     */
    IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

    ScreenStateReceiver(AppFilteringService appFilteringService)
    {
        service = appFilteringService;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String act = intent.getAction();
        if (act != null) {
            if (act.equals(Intent.ACTION_SCREEN_ON)) {
                service.startFiltering();
            } else if (act.equals(Intent.ACTION_SCREEN_OFF)) {
                AppFilteringService filteringService = service;

                filteringService.stopFiltering();

                if (!DeviceUtils.hasRealTasksPermission(filteringService.getApplicationContext())) {
                    // On API 26 up to but not including 33, the foreground filtering service is
                    // started, and only while the account is not stopped. Every other level starts
                    // FSAccessibilityService instead.
                    if (DeviceUtils.isApi26OrLater() && !DeviceUtils.isApi33OrLater()) {
                        if (!AccountStore.getInstance().isStopped()) {
                            Intent serviceIntent = new Intent(filteringService.getApplicationContext(), AnshinFilterForegroundService.class);

                            serviceIntent.addFlags(4);
                            serviceIntent.putExtra("accessibilityFlag", 4);
                            filteringService.startForegroundService(serviceIntent);
                        }
                    } else {
                        // Any failure to start the service is swallowed, so the application's
                        // onScreenOff call below still runs.
                        try
                        {
                            Intent serviceIntent = new Intent(filteringService.getApplicationContext(), FSAccessibilityService.class);

                            serviceIntent.addFlags(4);
                            filteringService.startService(serviceIntent);
                        }
                        catch (Throwable ignored) {
                        }
                    }
                }
                ((FamilySmile)filteringService.getApplicationContext()).onScreenOff();
            }
        }
    }
}
