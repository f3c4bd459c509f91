/*
 * Handles taps on page-related buttons. The kind chooses the action, and the target is cast to the
 * type that action needs.
 */
package jp.jalnoren.familysmile;

import android.view.View;

/**
 * ページに関わるボタンの処理: ウィンドウ一覧(0)、読み込みの中止(1)、ホームページ設定の「現在のページ」(2)。
 */
final class PageButtonClickListener implements View.OnClickListener {
  public final int kind;
  final Object target;

  public PageButtonClickListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View v) {
    switch (this.kind) {
      case 0: {
        final AccountStore as = AccountStore.getInstance();
        // The window list opens only when no authentication is required and device admin is
        // active. Otherwise the tap does nothing.
        if (!as.isAuthRequired()) {
          final MainActivity activity = (MainActivity) this.target;
          if (activity.isDeviceAdminActive()) {
            MainActivity.showWindowList(activity);
          }
        }
        break;
      }
      case 1: {
        MainActivity activity = (MainActivity) this.target;
        activity.stopLoading();
        break;
      }
      default: {
        SetHomepagePreference pref = (SetHomepagePreference) this.target;
        // Puts the preference's stored url into its edit field. The preference is not saved here.
        pref.getEditText().setText(pref.url);
      }
    }
  }
}
