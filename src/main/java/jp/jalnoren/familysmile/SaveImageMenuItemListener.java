/*
 * On click, downloads the URL held in the hit-test result with the active tab's user agent.
 */
package jp.jalnoren.familysmile;

import android.view.MenuItem;
import android.webkit.WebView;

import support.DeviceUtils;

final class SaveImageMenuItemListener implements MenuItem.OnMenuItemClickListener {

	private final MainActivity activity;
	private final WebView.HitTestResult hitResult;

	SaveImageMenuItemListener(MainActivity activity, WebView.HitTestResult hitResult) {
		this.activity = activity;
		this.hitResult = hitResult;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
        // From API 29, or once storage permission is held, the download starts directly; otherwise
        // prepareDownloadDefault runs instead.
        if (DeviceUtils.isApi29OrLater() || MainActivity.hasStoragePermission(activity)) {
            MainActivity.startDownloadDefault(activity, hitResult.getExtra(), activity.tabManager.getActiveWebView().getSettings().getUserAgentString());
        } else {
            MainActivity.prepareDownloadDefault(activity, hitResult.getExtra(), activity.tabManager.getActiveWebView().getSettings().getUserAgentString());
        }
		// Returning true marks the menu click as handled.
		return true;
	}
}
