/*
 * Dialog button handler for two screens, selected by actionType. A value of 0 closes
 * AlarmSetGuideActivity, and any other value forwards to DeviceSettingsActivity.handleDialogClick.
 * The activity passed in must match the type, since each case casts it.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.Activity;
import android.content.DialogInterface;

final class GuideDialogClickListener implements DialogInterface.OnClickListener {
    public final int actionType;
    final Activity activity;

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        switch (actionType) {
            case 0:
                {
                    AlarmSetGuideActivity alarmguide = (AlarmSetGuideActivity) activity;
                    alarmguide.finish();
                } break;
            default:
                {
                    DeviceSettingsActivity devicesetting = (DeviceSettingsActivity) activity;
                    devicesetting.handleDialogClick();
                } break;
        }
    }

    public GuideDialogClickListener(Activity activity, int type) {
        actionType = type;
        this.activity = activity;
    }
}
