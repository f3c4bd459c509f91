/*
 * Handles two buttons by action code. Action 0 moves the active WebView forward through its
 * history, and any other value opens the bundled device-administration page.
 */
package jp.jalnoren.familysmile;

import android.view.View;
import android.webkit.WebView;

final class WebViewClickListener implements android.view.View.OnClickListener {

    public final int action;
    final MainActivity activity;

    public WebViewClickListener(final MainActivity activity, final int action) {
        this.action   = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.action) {
            case 0:
                // forward
                final WebView webView = this.activity.tabManager.getActiveWebView();
                if (webView != null) {
                    // Nothing happens when there is no active WebView or no forward entry;
                    // otherwise the full forward count is handed to navigateHistory.
                    int forwardCount = this.activity.countForwardHistory(webView);
                    if (forwardCount > 0) {
                        this.activity.navigateHistory(webView, forwardCount);
                    }
                }
                break;
            default:
                // device
                if (!this.activity.tabManager.isFull()) {
                    WebWindow parentWindow = this.activity.tabManager.getActiveWindow();
                    this.activity.openNewTab("file:///android_asset/term/device-administration.html");
                    this.activity.showTabView();
                    if (parentWindow != null)
                        parentWindow.addChildWindow(this.activity.tabManager.getActiveWindow());
                } else {
                    MainActivity.loadUrlPlain(this.activity, "file:///android_asset/term/device-administration.html", false);
                }
                break;
        }
    }

}
