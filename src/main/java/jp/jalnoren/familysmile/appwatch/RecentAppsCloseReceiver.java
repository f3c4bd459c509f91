/*
 * Finishes the data saver guide activity on any received broadcast except one whose "reason" extra
 * is "recentapps". A broadcast with no reason also finishes it.
 */
package jp.jalnoren.familysmile.appwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RecentAppsCloseReceiver extends BroadcastReceiver {
  RecentAppsCloseReceiver(DataSaverGuideActivity activity) {
    this.activity = activity;
  }

  final DataSaverGuideActivity activity;

  @Override
  public final void onReceive(Context context, Intent intent) {
    if ((intent.getStringExtra("reason") != null) && ("recentapps".equals(intent.getStringExtra("reason"))))
      return;

    activity.finish();
  }
}
