package jp.jalnoren.familysmile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import support.DeviceUtils;

/**
 * One browser tab. It holds a WebView, links to the window it was opened from and to the windows
 * opened from it, a queue of error dialogs, and search cookies kept for later restore.
 */
final class WebWindow {
    boolean selected;
    boolean loading;

    public WebWindow(WindowTabs tabManager, boolean incognito, Context context) {
        this.context = context;
        this.tabManager = tabManager;
        this.incognito = incognito;

        // Creation is retried once after any Throwable. A second failure propagates.
        try {
            this.webView = new WebView(tabManager.getActivity());
        } catch (Throwable e) {
            this.webView = new WebView(this.tabManager.getActivity());
        }

        this.webView.setOnCreateContextMenuListener(this.tabManager.getActivity());
        this.webViewClient = new WindowWebViewClient(this);
        this.webView.setWebViewClient(this.webViewClient);
        this.webChromeClient = new WindowWebChromeClient(this);
        this.webView.setWebChromeClient(this.webChromeClient);
        this.webView.setDownloadListener(new WebDownloadListener(this));
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // databaseDir is static, so every window writes the same shared value.
        databaseDir = this.tabManager.getActivity().getDir("database", Context.MODE_PRIVATE);

        applySettings();
    }

    /**
     * Can be called again to reapply settings to the existing WebView.
     */
    final void applySettings() {
        WebSettings settings = this.webView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Plugin state and the database path are set only below API 29.
        if (!DeviceUtils.isApi29OrLater()) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        if (!DeviceUtils.isApi29OrLater()) {
            settings.setDatabasePath(databaseDir.getPath());
        }
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);

        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            settings.setDisplayZoomControls(false);
        }

        String ua = settings.getUserAgentString();
        try {
            // Without a large screen layout, mark the Chrome token of the user agent as Mobile
            if (!DeviceUtils.hasLargeScreenLayout(this.context) && ua.indexOf("Mobile") == -1) {
                String[] brands = ua.split(" ");
                StringBuilder builder = new StringBuilder();
                // Every token containing "Chrome" gets "Mobile" after it. For example,
                // "Chrome/90.0 Safari/537.36" becomes "Chrome/90.0 Mobile Safari/537.36".
                for (String brand : brands) {
                    if (builder.length() > 0) builder.append(" ");
                    if (brand.indexOf("Chrome") == -1) {
                        builder.append(brand);
                    } else {
                        builder.append(brand).append(" ").append("Mobile");
                    }
                }
                ua = builder.toString();
            }
        } catch (Throwable tr) {
            Log.e("NS_FamilySmile", "Failed to operate UserAgent. ua=" + ua, tr);
        }
        settings.setUserAgentString(ua);
    }

    String blockedUrl = null;
    String blockedCategory = null;
    private Context context;
    private View view;
    private WebView webView;
    final WindowTabs tabManager;
    private WebWindow parentWindow;
    private LinkedList childWindows;
    List pendingDialogs;
    private boolean incognito;
    private String cookieUrl;
    private String removedTCookie;
    private String removed_nCookie;
    WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    boolean searchCookiesChanged;
    private DialogInterface.OnDismissListener dismissListener;
    private int layoutId;
    private static File databaseDir;

    final void showErrorDialog(String message) {
        TypedValue typedValue = new TypedValue();
        WindowTabs windowTabs = this.tabManager;
        windowTabs.getActivity().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
        int iconId = typedValue.resourceId;
        AlertDialog dialog =
                new AlertDialog.Builder(windowTabs.getActivity())
                        .setIcon(iconId)
                        .setTitle(R.string.err_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
        // The dismiss listener is created once and reused. Each dismissal shows the next queued
        // dialog.
        if (this.dismissListener == null) {
            this.dismissListener = new WindowDialogDismissListener(this);
        }
        dialog.setOnDismissListener(this.dismissListener);
        dialog.show();
    }

    /**
     * Only the active window shows queued dialogs. The queue is first in, first out, and set to
     * null once emptied, so null and empty both mean nothing is pending.
     */
    final void showNextPendingDialog() {
        if (this == this.tabManager.getActiveWindow()) {
            List list = this.pendingDialogs;
            if (list != null) {
                if (!list.isEmpty()) {
                    Pair pair = (Pair) this.pendingDialogs.get(0);
                    this.pendingDialogs.remove(0);
                    if (this.pendingDialogs.isEmpty()) {
                        this.pendingDialogs = null;
                    }
                    Integer num = (Integer) pair.first;
                    String message = (String) pair.second;
                    // A null code in the pair throws NullPointerException here. The code is not
                    // otherwise used.
                    num.getClass();
                    showErrorDialog(message);
                }
            }
        }
    }

    static void clearSearchCookiesChanged(WebWindow webWindow) {
        webWindow.searchCookiesChanged = false;
    }

    static boolean isCurrentWindow(WebWindow webWindow) {
        return webWindow == webWindow.tabManager.getActiveWindow();
    }

    /**
     * errorCode is ignored; only the message is shown.
     */
    static void showReceivedError(WebWindow webWindow, int errorCode, String message) {
        webWindow.showErrorDialog(message);
    }

    /**
     * Parent and children are stored as indexes into tabManager, so restoreState needs the same
     * tab order. restoreState treats -1 as no parent.
     */
    final void saveState(int i, Bundle bundle) {
        Bundle windowState = new Bundle();
        WebWindow webWindow = this.parentWindow;
        WindowTabs windowTabs = this.tabManager;
        windowState.putInt("parent", windowTabs.indexOf(webWindow));
        LinkedList linkedList = this.childWindows;
        if (linkedList != null) {
            int size = linkedList.size();
            int[] childIndexes = new int[size];
            for (int i2 = 0; i2 < size; i2++) {
                childIndexes[i2] = windowTabs.indexOf((WebWindow) this.childWindows.get(i2));
            }
            windowState.putIntArray("children", childIndexes);
        }
        this.webView.saveState(windowState);
        windowState.putString("blocked_url", this.blockedUrl);
        windowState.putString("category", this.blockedCategory);
        // The key carries the slot, e.g. i = 2 gives "windows_window2". restoreState must be
        // called with the same i.
        bundle.putBundle("windows_window" + i, windowState);
    }

    public final void setBlockedInfo(String url, String category) {
        this.blockedUrl = url;
        this.blockedCategory = category;
    }

    public final void markSearchCookiesChanged() {
        this.searchCookiesChanged = true;
    }

    public final void useTabLayout(Context context) {
        this.context = context;
        this.layoutId = R.layout.action_bar_tab;
    }

    /**
     * Both kept cookies share one cookieUrl, so the last keep call decides the URL used for both.
     */
    public final void keepRemoved_nCookie(String[] urlAndValue) {
        this.cookieUrl = urlAndValue[0];
        this.removed_nCookie = urlAndValue[1];
    }

    public final void keepRemovedTCookie(String[] urlAndValue) {
        this.cookieUrl = urlAndValue[0];
        this.removedTCookie = urlAndValue[1];
    }

    /**
     * Links both ways: the child is added here and its parent set to this window.
     */
    final void addChildWindow(WebWindow webWindow) {
        if (this.childWindows == null) {
            this.childWindows = new LinkedList();
        }
        this.childWindows.add(webWindow);
        webWindow.parentWindow = this;
    }

    public final void clearRemovedCookies() {
        this.cookieUrl = null;
        this.removedTCookie = null;
        this.removed_nCookie = null;
    }

    /**
     * Unlinks this window from its children and parent before tearing down the WebView. webView is
     * null afterwards, so the window must not be used again.
     */
    public final void destroy() {
        List list = this.childWindows;
        if (list != null) {
            for (Object obj : list) {
                ((WebWindow) obj).parentWindow = null;
            }
        }
        WebWindow webWindow = this.parentWindow;
        if (webWindow != null) {
            webWindow.childWindows.remove(this);
        }

        this.webView.stopLoading();
        this.webView.clearCache(true);
        this.webView.setWebChromeClient(null);
        this.webView.setWebViewClient(null);

        // The WebView is detached from its parent view before destroy.
        ViewGroup viewGroup = (ViewGroup) this.webView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(this.webView);
        }
        this.webView.destroy();
        this.webView = null;
    }

    final WebWindow getParentWindow() {
        return this.parentWindow;
    }

    final Context getContext() {
        return this.context;
    }

    final int getTabLayoutId() {
        return this.layoutId;
    }

    /**
     * Inflated once, on first call, from layoutId. useTabLayout must run first, or layoutId is
     * still 0.
     */
    public final View getView() {
        if (this.view == null) {
            Context context = this.context;
            this.view = LayoutInflater.from(context).inflate(this.layoutId, null);
        }
        return this.view;
    }

    final WebView getWebView() {
        return this.webView;
    }

    /**
     * Returns null until getView has run.
     */
    final View getTabView() {
        return this.view;
    }

    final boolean isLoading() {
        return this.loading;
    }

    final void hideCustomView() {
        this.webChromeClient.onHideCustomView();
    }

    final boolean isSelected() {
        return this.selected;
    }

    final void flushDialogs() {
        showNextPendingDialog();
    }

    /**
     * Only incognito windows close on back.
     */
    final boolean closesOnBack() {
        return this.incognito;
    }

    /**
     * A missing bundle is logged and leaves the window unchanged.
     */
    final void restoreState(int i, Bundle bundle) {
        Bundle windowState = bundle.getBundle("windows_window" + i);
        if (windowState == null) {
            Log.i("NS_FamilySmile", "Unable to restore state of window".concat(String.valueOf(i)));
            return;
        }
        this.blockedUrl = windowState.getString("blocked_url");
        this.blockedCategory = windowState.getString("category");
        int parentIndex = windowState.getInt("parent");
        WindowTabs windowTabs = this.tabManager;
        // -1 means no parent was saved.
        if (-1 != parentIndex) {
            this.parentWindow = windowTabs.getWindow(parentIndex);
        }

        int[] intArray = windowState.getIntArray("children");
        if (intArray != null) {
            this.childWindows = new LinkedList();
            for (int childIndex : intArray) {
                this.childWindows.add(windowTabs.getWindow(childIndex));
            }
        }

        this.webView.restoreState(windowState);
    }

    /**
     * Writes back each kept cookie that is present and then clears them. Returns whether a cookie
     * URL had been kept.
     */
    public final boolean restoreSearchCookies() {
        String url = this.cookieUrl;
        if (url != null) {
            String value = this.removedTCookie;
            if (value != null) {
                SearchCookies.setTCookie(url, value);
            }
            value = this.removed_nCookie;
            if (value != null) {
                SearchCookies.set_nCookie(this.cookieUrl, value);
            }
            clearRemovedCookies();
            return true;
        }
        return false;
    }
}
