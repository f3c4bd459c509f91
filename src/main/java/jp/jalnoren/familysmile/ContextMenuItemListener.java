package jp.jalnoren.familysmile;

import android.view.MenuItem;
import android.webkit.WebView;

import support.DeviceUtils;

final class ContextMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public ContextMenuItemListener(MainActivity mainActivity, WebView.HitTestResult hitTestResult, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.hitTestResult = hitTestResult;
    }

    public final int action;
    final MainActivity activity;
    final WebView.HitTestResult hitTestResult;

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // 0 opens the link in a new tab. Any other action copies the hit-test extra to the
        // clipboard.
        switch (this.action) {
            case 0:
                MainActivity mainActivity = this.activity;
                if (!mainActivity.tabManager.isFull()) {
                    // The active window is read before openNewTab changes it, so it becomes the
                    // parent of the new tab.
                    WebWindow window = mainActivity.tabManager.getActiveWindow();
                    mainActivity.openNewTab(this.hitTestResult.getExtra());
                    mainActivity.showTabView();
                    if (window != null) {
                        window.addChildWindow(mainActivity.tabManager.getActiveWindow());
                    }
                } else {
                    // When no tab can be added, the link loads in the current tab instead.
                    MainActivity.loadUrlFiltered(mainActivity, this.hitTestResult.getExtra());
                }
                return true;
            default:
                DeviceUtils.copyToClipboard(this.activity.getApplicationContext(), this.hitTestResult.getExtra());
                return true;
        }
    }
}
