/*
 * On a view click, reads the package name and label from the warning activity's "pkg" and
 * "pkglabel" intent extras and shows a confirmation dialog naming the label. OK starts the release
 * request through ConfirmReleaseClickListener, and Cancel does nothing. The dialog is kept in the
 * activity's alertDialog field.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.AlertDialog;
import android.view.View;

import jp.jalnoren.familysmile.R;

final class ReleaseDialogClickListener implements View.OnClickListener {
  ReleaseDialogClickListener(AppWatchWarnActivity activity) {
    this.activity = activity;
  }

  final AppWatchWarnActivity activity;

  @Override
  public final void onClick(View v) {
    String packageName = activity.intent.getStringExtra("pkg");
    String packageLabel = activity.intent.getStringExtra("pkglabel");

    activity.alertDialog = new AlertDialog.Builder(activity).setTitle(R.string.release_request_app_dialog_title).setMessage(activity.getString(R.string.release_request_app_dialog_desc, packageLabel)).setPositiveButton(android.R.string.ok, new ConfirmReleaseClickListener(this, packageName, packageLabel)).setNegativeButton(android.R.string.cancel, new NoOpClickListener()).create();

    activity.alertDialog.show();
  }
}
