package jp.jalnoren.familysmile;

import android.content.DialogInterface;

final class PhonePermissionDeniedListener implements DialogInterface.OnClickListener {
  public final int kind;
  final MainActivity activity;

  public PhonePermissionDeniedListener(int kind, MainActivity activity) {
    this.kind = kind;
    this.activity = activity;
  }

  // The phone permission is required: without it the app ends.
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.activity.finish();
  }
}
