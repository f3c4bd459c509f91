/*
 * Shows a non-cancelable dialog announcing that a time block has started, with its message text
 * centred, over the activity's own layout. getDialog exposes the dialog field to other classes in
 * the package. onDestroy dismisses the dialog so its window does not outlive the activity.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import jp.jalnoren.familysmile.R;

public class ScheduleBlockNotificationActivity extends Activity {
    AlertDialog dialog;

    static Dialog getDialog(ScheduleBlockNotificationActivity activity) {
        return activity.dialog;
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.schedule_block_notification);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.time_block_notify_start);
        builder.setPositiveButton(android.R.string.ok, null);
        // Not cancelable, so back and outside taps do not close it on their own; key handling is
        // left to BackKeyDismissListener.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.setOnKeyListener(new BackKeyDismissListener(this));
        dialog.setOnDismissListener(new ScheduleBlockDismissListener(this));
        dialog.show();
        // The message view exists only after show(), so centring happens afterwards and is skipped
        // if the view is not found.
        TextView text = (TextView) dialog.findViewById(android.R.id.message);
        if (text != null) {
            text.setGravity(Gravity.CENTER);
        }
    }

    @Override
    protected final void onDestroy() {
        // The null check covers a repeated call; clearing the field stops getDialog from returning
        // a dismissed dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        super.onDestroy();
    }
}
