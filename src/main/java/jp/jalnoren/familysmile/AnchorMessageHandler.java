/*
 * Dispatches anchor long-press menu choices that arrive as messages. Only what 101 is handled:
 * arg1 carries the chosen menu item id, and the message data bundle carries the link under "url"
 * and, for share and bookmark, a "title". Each branch hands that link to the MainActivity, its tab
 * manager, DeviceUtils or FamilySmile, and the handler keeps no state beyond the activity
 * reference.
 */
package jp.jalnoren.familysmile;

import android.os.Handler;
import android.os.Message;

import support.DeviceUtils;

final class AnchorMessageHandler extends Handler {

    final MainActivity activity;

    AnchorMessageHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 101 :
            switch (msg.arg1) {
            // The active window is read before openNewTab so that the window active afterwards can
            // be linked as a child of the one the link came from. Nothing happens when the tab
            // manager reports full, and a null parent skips the link.
            case R.id.menu_anchor_open_new: {
                if (!this.activity.tabManager.isFull()) {
                    WebWindow parentWindow = activity.tabManager.getActiveWindow();
                    this.activity.openNewTab((String) msg.getData().get("url"));
                    if (parentWindow != null)
                        parentWindow.addChildWindow(this.activity.tabManager.getActiveWindow());
                }
                break;
            }
            // Same as the case above, except that showTabView is called once the tab opens.
            case R.id.menu_anchor_open_new_tab: {
                if (!this.activity.tabManager.isFull()) {
                    WebWindow parentWindow = this.activity.tabManager.getActiveWindow();
                    this.activity.openNewTab((String) msg.getData().get("url"));
                    this.activity.showTabView();
                    if (parentWindow != null)
                        parentWindow.addChildWindow(this.activity.tabManager.getActiveWindow());
                }
                break;
            }
            case R.id.menu_anchor_open:
                MainActivity.loadUrlFiltered(this.activity, (String) msg.getData().get("url"));
                break;
            case R.id.menu_anchor_copy:
                DeviceUtils.copyToClipboard(this.activity.getApplicationContext(), (String) msg.getData().get("url"));
                break;
            case R.id.menu_anchor_save:
                // From API 29 on, or when storage permission is held, the download starts at once;
                // otherwise prepareDownloadDefault is used. Both pass the active WebView's user
                // agent, so an active WebView must exist here.
                if (DeviceUtils.isApi29OrLater() || MainActivity.hasStoragePermission(this.activity)) {
                    MainActivity.startDownloadDefault(this.activity, (String) msg.getData().get("url"), this.activity.tabManager.getActiveWebView().getSettings().getUserAgentString());
                } else {
                    MainActivity.prepareDownloadDefault(this.activity, (String) msg.getData().get("url"), this.activity.tabManager.getActiveWebView().getSettings().getUserAgentString());
                }
                break;
            case R.id.menu_anchor_share:
                FamilySmile.shareText(this.activity, (String) msg.getData().get("url"), (String) msg.getData().get("title"));
                break;
            case R.id.menu_anchor_bookmark:
                FamilySmile.openAddBookmark(this.activity, (String) msg.getData().get("url"), (String) msg.getData().get("title"));
                break;
            }
            break;
        }
    }

}
