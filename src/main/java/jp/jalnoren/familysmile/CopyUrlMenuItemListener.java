/*
 * Copies a WebView hit-test result's extra string to the clipboard when its menu item is clicked.
 */
package jp.jalnoren.familysmile;

import android.view.MenuItem;
import android.webkit.WebView;

import support.DeviceUtils;

final class CopyUrlMenuItemListener implements android.view.MenuItem.OnMenuItemClickListener {

    final MainActivity activity;
    final WebView.HitTestResult hitResult;

    CopyUrlMenuItemListener(MainActivity activity, WebView.HitTestResult hitResult) {
        this.activity = activity;
        this.hitResult = hitResult;
    }

        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            // The hit result captured when the menu was built supplies the text, and the click is
            // always reported as handled.
            DeviceUtils.copyToClipboard(this.activity.getApplicationContext(), this.hitResult.getExtra());
            return true;
        }

}
