/*
 * Handles keys on ScheduleBlockNotificationActivity's dialog. A Back key closes the activity's
 * dialog when it is showing and consumes the event; any other key, or Back with no visible dialog,
 * is left to default handling.
 */
package jp.jalnoren.familysmile.appwatch;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyDismissListener implements DialogInterface.OnKeyListener {
    final ScheduleBlockNotificationActivity activity;

    BackKeyDismissListener(ScheduleBlockNotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back key 押下の時に処理
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // ダイアログ表示中だったら閉じる
            if (activity.dialog != null && activity.dialog.isShowing()) {
                activity.dialog.dismiss();
                return true;
            }
        }
        return false;
    }
};
