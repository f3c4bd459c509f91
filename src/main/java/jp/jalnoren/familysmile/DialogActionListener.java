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
        BookmarksActivity a = (BookmarksActivity) this.target;
        a.historyAdapter.clear();
        BookmarksActivity.refreshHistory(a);
        break;
      }
      case 1: {
        SubscribeAuthTask a = (SubscribeAuthTask) this.target;
        a.activity.openStartPage(null, true);
        a.activity.closeBlockedTabs();
        break;
      }
      case 2: {
        SetHomepagePreference a = (SetHomepagePreference) this.target;
        SetHomepagePreference.applyHomepage(a);
        break;
      }
      default: {
        CopyItemLongClickListener c = (CopyItemLongClickListener) this.target;
        String appVersion =
            ((FamilySmile) c.settingsActivity.getApplicationContext())
                .getAppVersion();
        DeviceUtils.copyToClipboard(
            c.settingsActivity.getApplicationContext(), appVersion);
        Toast.makeText(c.settingsActivity.getApplicationContext(),
            c.settingsActivity.getString(R.string.settings_msg_copy),
            Toast.LENGTH_SHORT).show();
        break;
      }
    }
  }
}
