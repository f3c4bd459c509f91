/*
 * Click handler shared by two screens and chosen by actionType. Type 0 on AlarmSetGuideActivity
 * opens the exact-alarm permission screen while alarms cannot yet be scheduled, and otherwise
 * closes with RESULT_OK. Any other type on AppWatchWarnActivity stops monitoring or skips the
 * warning once, then closes.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import support.DeviceUtils;

final class AlarmGuideClickListener implements View.OnClickListener {
    public final int actionType;
    final Activity activity;

    @Override
    public final void onClick(View view) {
        // The cast must match the type: 0 needs AlarmSetGuideActivity and any other value needs
        // AppWatchWarnActivity, or a ClassCastException is thrown.
        switch (actionType) {
            case 0:
                {
                    AlarmSetGuideActivity alarmlist = (AlarmSetGuideActivity)activity;
                    if (!DeviceUtils.canScheduleAlarms(alarmlist.getApplicationContext())) {
                        // requestSubPage is called only on the accessibility path; with real task
                        // access the settings screen opens without it.
                        if (!DeviceUtils.hasRealTasksPermission(
                            alarmlist.getApplicationContext())) {
                            FSAccessibilityService.requestSubPage();
                        }
                        Uri uri = Uri.parse("package:" + alarmlist.getPackageName());
                        // Request code 1 identifies this return from the exact-alarm settings
                        // screen.
                        alarmlist.startActivityForResult(
                            new Intent(
                                "android.settings.REQUEST_SCHEDULE_EXACT_ALARM", uri
                        ), 1);
                    } else {
                        alarmlist.setResult(Activity.RESULT_OK);
                        alarmlist.finish();
                    }
                    break;
                }

            default:
                {
                    AppWatchWarnActivity warnact = (AppWatchWarnActivity)activity;
                    // With real task access the filtering service is asked to stop monitoring;
                    // otherwise the accessibility service skips the warning one time.
                    if (DeviceUtils.hasRealTasksPermission(
                        warnact.getApplicationContext())) {
                        AppFilteringService.requestMonitorStop();
                    } else {
                        FSAccessibilityService.skipWarnOnce();
                    }
                    warnact.finish();
                    break;
                }
        }
    }

    public AlarmGuideClickListener(Activity activity, int type) {
        actionType = type;
        this.activity = activity;
    }
}
