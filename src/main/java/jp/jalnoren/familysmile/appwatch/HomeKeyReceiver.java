/*
 * Finishes the warning activity when a received broadcast has a "reason" extra equal to "homekey".
 * Broadcasts with any other reason, or none, are ignored.
 */
package jp.jalnoren.familysmile.appwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class HomeKeyReceiver extends BroadcastReceiver {
  HomeKeyReceiver(AppWatchWarnActivity activity) {
    this.activity = activity;
  }

  final AppWatchWarnActivity activity;

  @Override
  public final void onReceive(Context context, Intent intent) {
    if ((intent.getStringExtra("reason") == null) || (!"homekey".equals(intent.getStringExtra("reason"))))
      return;

    activity.finish();
  }
}
