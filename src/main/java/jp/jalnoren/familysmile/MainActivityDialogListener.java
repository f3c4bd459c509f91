/*
 * Runs one of two MainActivity actions for a dialog button, chosen by kind.
 */
package jp.jalnoren.familysmile;

import android.content.DialogInterface;

final class MainActivityDialogListener implements DialogInterface.OnClickListener {
  public final int kind;
  final MainActivity activity;

  public MainActivityDialogListener(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (this.kind) {
      case 0: {
        // Kind 0 starts the activity's pending download. Any other kind clears an unfinished
        // registration.
        MainActivity.startDownloadFromRequest(this.activity, this.activity.pendingDownload);
        break;
      }
      default: {
        MainActivity.clearUnfinishedRegistration(this.activity);
      }
    }
  }
}
