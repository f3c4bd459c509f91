/*
 * Each button selects one action by kind, and the constructor's target must be the matching type,
 * or the cast fails with a ClassCastException. Kind 0 empties the history list of a
 * BookmarksActivity and refreshes it. Kind 1 opens the start page of the task's activity and
 * closes its managed non-status tabs. Kind 2 applies the homepage preference. Any other kind
 * copies the app version to the clipboard and shows a short toast.
 */
package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.widget.Toast;

import support.DeviceUtils;

final class DialogActionListener implements DialogInterface.OnClickListener {
  public final int kind;
  final Object target;

  public DialogActionListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (this.kind) {
      case 0: {
        BookmarksActivity activity = (BookmarksActivity) this.target;
        activity.historyAdapter.clear();
        BookmarksActivity.refreshHistory(activity);
        break;
      }
      case 1: {
        SubscribeAuthTask task = (SubscribeAuthTask) this.target;
        task.activity.openStartPage(null, true);
        task.activity.closeManagedNonStatusTabs();
        break;
      }
      case 2: {
        SetHomepagePreference pref = (SetHomepagePreference) this.target;
        SetHomepagePreference.applyHomepage(pref);
        break;
      }
      default: {
        CopyItemLongClickListener listener = (CopyItemLongClickListener) this.target;
        String appVersion =
            ((FamilySmile) listener.settingsActivity.getApplicationContext())
                .getAppVersion();
        DeviceUtils.copyToClipboard(
            listener.settingsActivity.getApplicationContext(), appVersion);
        Toast.makeText(listener.settingsActivity.getApplicationContext(),
            listener.settingsActivity.getString(R.string.settings_msg_copy),
            Toast.LENGTH_SHORT).show();
        break;
      }
    }
  }
}
