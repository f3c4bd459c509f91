package jp.jalnoren.familysmile;

import android.view.MenuItem;
import android.webkit.WebView;

import util.PrefsUtil;

final class ContextMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

	private final MainActivity activity;
	private final WebView.HitTestResult hitResult;

	ContextMenuItemClickListener(MainActivity activity, WebView.HitTestResult hitResult) {
		this.activity = activity;
		this.hitResult = hitResult;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
        if (PrefsUtil.isApi29OrLater() || MainActivity.hasStoragePermission(activity)) {
            MainActivity.openTabPlain(activity, hitResult.getExtra(), activity.tabManager.getCurrentWebView().getSettings().getUserAgentString());
        } else {
            MainActivity.openTabWithPermissionCheck(activity, hitResult.getExtra(), activity.tabManager.getCurrentWebView().getSettings().getUserAgentString());
        }
		return true;
	}
}
