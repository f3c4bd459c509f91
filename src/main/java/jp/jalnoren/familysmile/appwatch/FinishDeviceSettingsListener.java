/*
 * Dialog button handler that finishes the DeviceSettingsActivity it holds, whichever dialog or
 * button fired it.
 */
package jp.jalnoren.familysmile.appwatch;

import android.content.DialogInterface;

final class FinishDeviceSettingsListener implements DialogInterface.OnClickListener {
    final DeviceSettingsActivity activity;

    FinishDeviceSettingsListener(DeviceSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
