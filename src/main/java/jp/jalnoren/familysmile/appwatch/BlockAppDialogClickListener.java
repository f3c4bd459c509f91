/*
 * On click, builds and shows an alert with a fixed title, a fixed message and an OK button that
 * only closes it. The dialog is stored in the activity's leaveDialog field, replacing any earlier
 * one.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.AlertDialog;
import android.view.View;

import jp.jalnoren.familysmile.R;

final class BlockAppDialogClickListener implements View.OnClickListener
{
    final AppWatchBlockActivity activity;

    BlockAppDialogClickListener(AppWatchBlockActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        activity.leaveDialog =
                builder.setTitle(R.string.block_detail_dialog_title)
                        .setMessage(R.string.block_app_dialog_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
        activity.leaveDialog.show();
    }
}
