/*
 * One receiver class serves two owners, chosen by kind. With kind 0 the owner must be
 * AppFilteringService: monitoring is disabled when a screensaver dream starts and enabled again
 * when it stops. With any other kind the owner must be DeviceSettingsActivity, which is finished
 * when a broadcast carries the reason "homekey" and that screen is the top activity. An owner of
 * the wrong class for its kind throws at the cast.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;

final class DreamAndHomeReceiver extends BroadcastReceiver
{
    public final int kind;
    final ContextWrapper owner;

    public DreamAndHomeReceiver(ContextWrapper subject, int kind)
    {
        this.kind = kind;
        this.owner = subject;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        ContextWrapper subject = owner;

        switch (kind) {
        case 0:
        {
            String act = intent.getAction();

            // A null action, or any action other than the two dream actions, is ignored.
            if (act != null) {
                if (act.equals(Intent.ACTION_DREAMING_STARTED)) {
                    AppFilteringService filteringService = (AppFilteringService) subject;

                    AppFilteringService.disableMonitor(filteringService);
                } else if (act.equals(Intent.ACTION_DREAMING_STOPPED)) {
                    AppFilteringService filteringService = (AppFilteringService) subject;

                    AppFilteringService.enableMonitor(filteringService);
                }
            }

            break;
        }
        default:
        {
            String reason = intent.getStringExtra("reason");

            // Broadcasts without a reason extra, or with a reason other than "homekey", leave the
            // screen open.
            if (reason != null) {
                if (reason.equals("homekey")) {
                    DeviceSettingsActivity settingsActivity = (DeviceSettingsActivity) subject;
                    Context applicationContext = settingsActivity.getApplicationContext();
                    String packageName = settingsActivity.getPackageName();
                    boolean canFinish = false;

                    // Only finish when this settings screen is still the top activity.
                    try {
                        ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
                        // Asks for only the frontmost task.
                        List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(1);

                        if (taskInfoList != null && taskInfoList.size() > 0) {
                            ActivityManager.RunningTaskInfo taskInfo = taskInfoList.get(0);
                            if (taskInfo.topActivity != null) {
                                String topPackageName = taskInfo.topActivity.getPackageName();
                                String topShortClassName = taskInfo.topActivity.getShortClassName();

                                // The class is matched by its short name relative to the package,
                                // so both the app package and this exact short name must agree.
                                if (topPackageName != null && topShortClassName != null &&
                                        packageName.equals(topPackageName) &&
                                        (".appwatch.DeviceSettingsActivity"
                                                .equals(topShortClassName))) {
                                    canFinish = true;
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }

                    if (canFinish) {
                        settingsActivity.finish();
                    }
                }
            }
        }
        }
    }
}
