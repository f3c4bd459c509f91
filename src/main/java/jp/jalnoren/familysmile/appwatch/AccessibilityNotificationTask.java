/*
 * Runs as a timer task that posts a low-importance notification opening the accessibility guide
 * screen. It posts only when notification permission is granted, the app's accessibility service
 * is disabled, AccountStore does not report the account as stopped, and the device admin receiver
 * is active. Each run re-checks all of these conditions from scratch. The notification always uses
 * the same tag and id, so repeated runs update one entry rather than stacking new ones.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.TimerTask;

import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.R;
import support.DeviceUtils;

/**
 * Holds the service whose context, package name and system services every check and the
 * notification rely on.
 */
final class AccessibilityNotificationTask extends TimerTask {
    final AppFilteringService service;

    @Override
    public final void run() {
        AppFilteringService svc = service;
        // Without notification permission nothing could be shown, so the task returns before any
        // other check.
        if (!DeviceUtils.hasNotificationPermission(
            svc.getApplicationContext())) {
            return;
        }
        // Both conditions must hold: a disabled accessibility service alone does not notify when
        // AccountStore reports the account as stopped.
        if (DeviceUtils.isAccessibilityServiceDisabled(svc.getApplicationContext(), svc.getPackageName())
         && !AccountStore.getInstance().isStopped()) {
            ComponentName adminComponent = new ComponentName(svc, jp.jalnoren.familysmile.FSDeviceAdminReceiver.class);
            // Device admin must be active; otherwise the run ends without posting anything.
            if (((DevicePolicyManager) svc.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(adminComponent)) {
                Intent intent = new Intent(svc.getApplicationContext(), jp.jalnoren.familysmile.appwatch.AccessibilityGuideActivity.class);
                // Zero means no extra PendingIntent flags on older releases; from API 31 the
                // platform requires mutability to be declared, so FLAG_IMMUTABLE is set there.
                int pendingFlags = 0;
                if (DeviceUtils.isApi31OrLater()) {
                    pendingFlags = PendingIntent.FLAG_IMMUTABLE;
                }
                // Channels exist only from API 26; the channel is created on every run with the
                // same id, so later runs add no new channel.
                if (DeviceUtils.isApi26OrLater()) {
                    NotificationChannel channel = new NotificationChannel("Accessibility_Channel", svc.getString(R.string.accessibility_notification), NotificationManager.IMPORTANCE_LOW);
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    channel.setShowBadge(false);
                    svc.getSystemService(NotificationManager.class).createNotificationChannel(channel);
                }
                // The builder's channel id must match the one created above for the notification
                // to appear on API 26 and later.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(svc.getApplicationContext(), "Accessibility_Channel");
                PendingIntent pendingIntent = PendingIntent.getActivity(svc.getApplicationContext(), 0, intent, pendingFlags);
                builder.setContentIntent(pendingIntent);
                builder.setTicker(svc.getText(R.string.app_name));
                builder.setContentTitle(svc.getText(R.string.app_name));
                builder.setContentText(svc.getText(R.string.accessibility_notification));
                builder.setSmallIcon(R.drawable.ic_stat_notify);
                // Posting with the fixed tag and id 1 makes each run update the same notification
                // entry.
                Notification notification = builder.build();
                ((NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE)).notify("ACCESSIBILITY_NOTIFICATION_TAG", 1, notification);
            }
        }
    }

    AccessibilityNotificationTask(AppFilteringService service) {
        this.service = service;
    }
}
