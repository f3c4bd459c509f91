/*
 * Finishes the schedule block notification activity whenever its dialog is dismissed, by any
 * means, so the two close together.
 */
package jp.jalnoren.familysmile.appwatch;

import android.content.DialogInterface;

final class ScheduleBlockDismissListener implements DialogInterface.OnDismissListener
{
    final ScheduleBlockNotificationActivity activity;

    ScheduleBlockDismissListener(ScheduleBlockNotificationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        activity.finish();
    }
}
