/*
 * Restarts the filtering services after a device boot. On a direct-boot (locked) boot it records
 * that mode and starts a filtering service. After the full boot it clears that mode, runs any
 * token fetch queued for after boot, then either runs full initialization or restarts filtering
 * and the lock-screen check. Both paths return at once when the account store reports it is
 * stopped.
 */
package jp.jalnoren.familysmile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.jalnoren.familysmile.appwatch.AppFilteringService;
import support.DeviceUtils;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (AccountStore.getInstance().isStopped()) return;
            // "get_token_after_boot_completed" is a one-shot request: it is set to false once the
            // service start has been attempted.
            SharedPreferences regidPrefs = DeviceUtils.getNamedPrefs(context, "SHARED_PREFS_REGID");
            if (regidPrefs.getBoolean("get_token_after_boot_completed", false)) {
                // From API 26 up to, but not including, API 33, without the real-tasks permission,
                // the foreground service is started. Otherwise the registration service is
                // started, and any Throwable from that start is ignored.
                if (!DeviceUtils.hasRealTasksPermission(context) && DeviceUtils.isApi26OrLater() && !DeviceUtils.isApi33OrLater()) {
                    if (!AccountStore.getInstance().isStopped()) {
                        Intent serviceIntent = new Intent(context, AnshinFilterForegroundService.class);
                        serviceIntent.addFlags(32);
                        context.startForegroundService(serviceIntent);
                    }
                } else {
                    try {
                        Intent serviceIntent = new Intent(context, RegistrationIntentService.class);
                        context.startService(serviceIntent);
                    } catch (Throwable t) {
                    }
                }
                SharedPreferences.Editor editor = regidPrefs.edit();
                editor.putBoolean("get_token_after_boot_completed", false);
                editor.commit();
            }
            // The full boot has finished, so the direct-boot flag set by the locked-boot branch is
            // cleared.
            regidPrefs.edit().putBoolean("is_directboot_mode", false).commit();
            if (DeviceUtils.getDefaultPrefs(context).getBoolean("initialize_after_boot", false)) {
                Context appContext = context.getApplicationContext();
                DeviceUtils.handleInitialization(appContext);
            } else {
                // The filtering service is started here only before API 24.
                if (!DeviceUtils.isApi24OrLater()) {
                    Intent serviceIntent = new Intent(context, AppFilteringService.class);
                    serviceIntent.setFlags(0x4);
                    context.startService(serviceIntent);
                }
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("first_get_all_rule_after_reboot", false);
                FamilySmile ap = (FamilySmile) context.getApplicationContext();
                // A positive server time base leads to the lock screen. Otherwise, if the app is
                // not ready yet, checkPending is set.
                if (ap.getServerTimeBase() > 0L) {
                    ap.showLockScreen();
                } else {
                    if (!ap.ready) {
                        ap.checkPending = true;
                    }
                }
                // The rule flag staged above is written only after the lock-screen check.
                editor.commit();
            }
        } else if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {
            if (AccountStore.getInstance().isStopped()) return;
            SharedPreferences regidPrefs = DeviceUtils.getNamedPrefs(context, "SHARED_PREFS_REGID");
            regidPrefs.edit().putBoolean("is_directboot_mode", true).commit();
            // Same service split as the full boot, with "appFlags" added to the foreground-service
            // intent.
            if (!DeviceUtils.hasRealTasksPermission(context) && DeviceUtils.isApi26OrLater() && !DeviceUtils.isApi33OrLater()) {
                if (!AccountStore.getInstance().isStopped()) {
                    Intent serviceIntent = new Intent(context, AnshinFilterForegroundService.class);
                    serviceIntent.addFlags(0x2);
                    serviceIntent.putExtra("appFlags", 0x4);
                    context.startForegroundService(serviceIntent);
                }
            } else {
                try {
                    Intent serviceIntent = new Intent(context, AppFilteringService.class);
                    serviceIntent.setFlags(0x4);
                    context.startService(serviceIntent);
                } catch (Throwable t) {
                }
            }
        }
    }
}
