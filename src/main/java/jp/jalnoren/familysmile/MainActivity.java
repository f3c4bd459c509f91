/*
 * Runs the browser's main screen. It keeps a set of WebView tabs in a WindowTabs, sends
 * navigations through URL filtering and a time-window block page, and drives the first-run setup
 * chain: privacy policy, phone and notification permissions, authentication selection, device
 * administration, and then the accessibility, data-saver and alarm guides. Setup steps hand off to
 * each other through startActivityForResult and requestPermissions, so onCreate, onActivityResult,
 * onRequestPermissionsResult and onRestart together decide which screen appears next. Page loads
 * go from loadUrl or shouldOverrideUrl into ReferrerLoadTask or a POST to the block page. WebView
 * callbacks come back through onPageStarted, onPageFinished, updateTitle and updateFavicon to
 * refresh the location bar, tab bar and history. Many package-level fields and static helpers let
 * listener and task classes read and reset this activity's state.
 */
package jp.jalnoren.familysmile;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.jalnoren.familysmile.appwatch.AccessibilityGuideActivity;
import jp.jalnoren.familysmile.appwatch.AlarmSetGuideActivity;
import jp.jalnoren.familysmile.appwatch.AppFilteringService;
import jp.jalnoren.familysmile.appwatch.DataSaverGuideActivity;
import jp.jalnoren.familysmile.appwatch.FSAccessibilityService;
import jp.jalnoren.familysmile.downloads.DownloadDatabase;
import jp.jalnoren.familysmile.downloads.DownloadNotifier;
import jp.jalnoren.familysmile.downloads.DownloadsActivityV11;
import jp.jalnoren.familysmile.downloads.DownloadsServiceV11;
import jp.jalnoren.familysmile.popularapp.PopularAppListActivity;
import schedule.TimeBlockInfo;
import api.PurchaseStatus;
import support.DataUri;
import support.DeviceUtils;

/**
 * Receives AppSettings changes through onResult; onCreate registers it as a listener and onDestroy
 * removes it.
 */
public class MainActivity extends Activity implements SettingsListener, EmptyMarker, Marker {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * showDataSaverGuide uses 7 and showAlarmGuide uses 14 as literals, so a new code must avoid
	 * those values too. Permission requests use their own codes 1 to 3, which are matched in
	 * onRequestPermissionsResult.
	 */
	static final private int REQUEST_CODE_BOOKMARK = 1;
	static final private int REQUEST_CODE_DOWNLOADS = 2;
	static final private int REQUEST_CODE_PREFERENCE = 3;
	static final private int  REQUEST_ACTIVATE_DEVICE_ADMIN = 4;
	static final private int REQUEST_CODE_PRIVACY_POLICY = 5;
	static final private int REQUEST_FILE_CHOOSER = 6;
	static final private int REQUEST_SELECT_AUTHTYPE = 8;
	static final private int REQUEST_ACCEPT_LOCATION = 9;
	static final private int REQUEST_CODE_POPULARAPP = 10;
	static final private int REQUEST_CODE_OPEN_DOCUMENT = 11;
	static final private int REQUEST_CODE_CREATE_DOCUMENT = 12;
	static final private int REQUEST_CODE_ACCESSIBILITY_GUIDE = 13;

    static final private String NS_FAMILYSMILE_MAINACTIVITY = "NS_FamilySmile";
    /**
     * Host and realm of the HTTP auth challenge now on screen. They are kept with httpAuthHandler
     * so onConfigurationChanged can rebuild the dialog, and the static clear helpers reset them
     * from the dialog listeners.
     */
    String httpAuthHost;
    String httpAuthRealm;
    /**
     * Inflated on the first call to getVideoLoadingView and reused after that.
     */
    private View videoLoadingView;
    /**
     * Full-screen view handed over by WebChromeClient. It is non-null while something fills the
     * screen, which hides the banners and makes back close the view instead of navigating.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Set by stopLoading so repeated stop requests do nothing. onPageFinished clears it.
     */
    private boolean stopping;
    /**
     * True while the window list replaces the tab content. Back then returns to the current tab,
     * and the small-screen options menu is suppressed.
     */
    private boolean startPageShown;
    /**
     * Set when checkForegroundApp wipes the tabs. onResume then loads the homepage unless the
     * page-load manager is locked. onNewIntent clears it when an incoming intent has already
     * chosen a page.
     */
    private boolean homeReloadPending;
    /**
     * Set when closeFilterStatusTab had to replace the only tab. onResume reloads the homepage
     * whenever this is set.
     */
    private boolean statusTabClosed;
    /**
     * True only when both auto-reset settings are on. Tab state is then neither saved nor
     * restored.
     */
    boolean autoResetOnClose;
    /**
     * Set only in the large-screen branch of onCreate.
     */
    ActionBar actionBar;
    TabBar tabBar;
    /**
     * Upload callback from the WebView. onActivityResult answers it once and then clears it.
     */
    private ValueCallback filePathCallback;
    /**
     * Keeps phone and notification permission requests from overlapping. It is cleared when the
     * result for request code 1 or 3 arrives.
     */
    private boolean permissionRequestPending;
    /**
     * Download waiting for a storage permission result or a save-as location. It is read again
     * when REQUEST_CODE_CREATE_DOCUMENT returns.
     */
    DownloadRequest pendingDownload;
    private AlertDialog privateSpaceDialog;
    ProgressDialog progressDialog;
    Dialog cancelDownloadDialog;
    /**
     * Subscription status and URL used to resume SubscribeAuthTask when the location consent
     * screen returns.
     */
    PurchaseStatus locationRequest;
    String pendingUrl;
    /**
     * Last known landscape state. onConfigurationChanged re-applies orientation only when this
     * value flips.
     */
    private boolean wideLayout;
    /**
     * Holds every tab and the active index. onCreate creates it before any tab is opened.
     */
    WindowTabs tabManager;
    /**
     * Both fields are NetworkChangeReceiver instances with their own filter. networkReceiver is
     * registered from onResume to onPause; connectivityReceiver from onCreate to onDestroy.
     */
    private NetworkChangeReceiver networkReceiver;
    private NetworkChangeReceiver connectivityReceiver;
    /**
     * Receives the href replies that onContextItemSelected requests from the WebView.
     */
    private Handler mMessageHandler;
    /**
     * Connectivity as last read by updateNetworkState. Loads, reloads and downloads check it
     * before doing anything.
     */
    boolean networkAvailable;
    /**
     * Menu last passed to onPrepareOptionsMenu. It is kept so the stop and refresh items can be
     * switched while a page loads.
     */
    private Menu optionsMenu;
    Menu secondaryMenu;
    /**
     * Each dialog field holds the visible instance. This lets the matching show method skip
     * duplicates and lets lifecycle callbacks cancel it. The static clear helpers reset these
     * references from the listener classes.
     */
    AlertDialog noNetworkDialog;
    AlertDialog httpAuthDialog;
    AlertDialog authFailedDialog;
    AlertDialog unregisteredDialog;
    AlertDialog authDialog;
    AlertDialog blockedDialog;
    private AlertDialog permissionDialog;
    HttpAuthHandler httpAuthHandler;
    AlertDialog detailDialog = null;
    boolean initialized = false;
    /**
     * Set by onUserLeaveHint and consumed by onStop, which clears the application's user-leaving
     * flag.
     */
    private boolean leavingApp = false;
    /**
     * The three Requested flags record that a setup screen is already open, so onRestart does not
     * launch it a second time. Each flag is cleared when its result arrives in onActivityResult.
     */
    private boolean deviceAdminRequested = false;
    private boolean privacyPolicyRequested = false;
    private boolean popularAppRequested = false;

	/**
	 * Replays a stored DownloadRequest through startDownload, passing all five captured fields
	 * unchanged.
	 */
	static void startDownloadFromRequest(MainActivity activity, DownloadRequest request) {
        activity.startDownload(request.url, request.userAgent, request.contentDisposition,
                request.mimeType, request.contentLength);
    }

    /**
     * Treats url as an intent: URI and launches it outside the browser. Returns false if the URI
     * cannot be parsed, no activity resolves it, the launch throws, or this activity would handle
     * it itself. The caller then falls back to its own handling.
     */
    final boolean openExternalIntent(String url) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
            Log.i(NS_FAMILYSMILE_MAINACTIVITY, ex.toString() + ": " + url);
            return false;
        }
        // Resolution is checked first, so an unresolvable URI returns false instead of reaching
        // the launch.
        ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
        if (info != null) {
            // Forcing the BROWSABLE category and clearing component and selector keeps a
            // page-supplied URI from naming an exact target. Only activities that accept browsable
            // launches can receive it.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            try {
                // Marks a load as in progress before leaving. With request code -1 no result is
                // expected, and startActivityIfNeeded returns false when this activity would
                // itself be the handler.
                PageLoadManager.getInstance().markLoading();
                return startActivityIfNeeded(intent, -1);
            } catch (Exception ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True when FSDeviceAdminReceiver is an active device admin. Most setup gates, the context
     * menu and the option menus depend on this check.
     */
    final boolean isDeviceAdminActive() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(this, FSDeviceAdminReceiver.class);
        return dpm.isAdminActive(adminComponent);
    }

    /**
     * Checks the same permission that requestPhonePermission asks for: READ_PHONE_NUMBERS from API
     * 30, READ_PHONE_STATE before that.
     */
    private boolean hasPhonePermission() {
        if (DeviceUtils.isApi30OrLater()) {
            return DeviceUtils.getMissingPermissions(this, new String[] {
                    Manifest.permission.READ_PHONE_NUMBERS }).length == 0;
        }
        return DeviceUtils.getMissingPermissions(this, new String[] {
                Manifest.permission.READ_PHONE_STATE }).length == 0;
    }

    /**
     * Empties the URL text. Through updateLocationBar it also resets the small-screen favicon and
     * hides the lock icon.
     */
    static void clearLocationBar(MainActivity activity) {
        activity.updateLocationBar("", null);
    }

    /**
     * True when the popular-app preferences hold any entry. onActivityResult clears them after the
     * popular-app screen, so this reports false from then on.
     */
    private boolean hasPopularApps() {
        SharedPreferences prefs = DeviceUtils.getNamedPrefs(getApplicationContext(),
                "SHARED_PREFS_POPULAR_APP_SETTINGS");
        Map<String, ?> listData = prefs.getAll();
        return listData != null && listData.size() > 0;
    }

    /**
     * Handles an incoming intent and returns true when it used it. On false, onCreate loads the
     * homepage and onNewIntent keeps homeReloadPending.
     */
    private boolean handleIntent(Intent intent) {
        if ("jp.jalnoren.familysmile.MainActivity.ACTION_VIEW_DOWNLOAD".equals(intent.getAction())) {
            openDownloads();
            return true;
        }
        if ("jp.jalnoren.familysmile.MainActivity.ACTION_CANCEL_DOWNLOAD".equals(intent.getAction())) {
            // Asks before cancelling a download. The listener receives the whole intent, so it can
            // read which download to cancel.
            cancelDownloadDialog = new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra("title"))
                .setMessage(R.string.msg_confirm_cancel_download)
                .setPositiveButton(android.R.string.ok, new UrlDialogClickListener(this, intent, 2))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
            return true;
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData() != null) {
                Uri uri = intent.getData();
                String url = null;
                if (uri != null) {
                    // App-scheme wrappers are removed so that the inner URL is what gets loaded
                    // and compared with tab URLs.
                    url = stripAppScheme(uri.toString());
                }
                if (url == null) {
                    return false;
                }
                // When the activity was brought to the front, a tab whose original URL matches
                // exactly is reused instead of loading the page again.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                    int targetIndex = -1;
                    int count = tabManager.size();
                    String loadedUrl;
                    for (int i = 0; i < count; i++) {
                        loadedUrl = tabManager.getWindow(i).getWebView().getOriginalUrl();
                        if (url.equals(loadedUrl)) {
                            targetIndex = i;
                            break;
                        }
                    }
                    if (0 <= targetIndex) {
                        switchToTab(targetIndex);
                    } else if (!tabManager.isFull() && (tabManager.getActiveWebView() != null)
                            && (tabManager.getActiveWebView().getUrl() != null)) {
                        openTab(url, true, true);
                        showTabView();
                    } else {
                        loadUrl(url, true, false);
                    }
                } else {
                    // A fresh launch loads into the current tab and sends a referer.
                    loadUrl(url, true, true);
                }
                return true;
            }
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())
                || Intent.ACTION_WEB_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            // A query that looks like a web address is run through guessUrl. If the result is an
            // http or https URL it is loaded directly; for example, a bare host name gains a
            // scheme.
            if (Patterns.WEB_URL.matcher(query).matches()) {
                query = URLUtil.guessUrl(query);
                if (URLUtil.isNetworkUrl(query)) {
                    loadUrl(query, true, false);
                    return true;
                }
            }
            // Next the query is tried as an intent URI for another app.
            if (openExternalIntent(query)) {
                return true;
            }
            // Everything else becomes a web search with the query URL-encoded. Only an about: URL
            // without spaces is loaded as typed: "about:blank" loads, while "about: blank" is
            // searched.
            loadUrl(!URLUtil.isAboutUrl(query) || -1 != query.indexOf(' ')
                    ? "https://www.google.com/search?q=" + Uri.encode(query) : query, true, false);
            return true;
        } else if (Intent.ACTION_CALL.equals(intent.getAction())) {
            return true;
        }
        return false;
    }

    static void clearHttpAuthDialog(MainActivity activity) {
        activity.httpAuthDialog = null;
    }

    static void clearHttpAuthHandler(MainActivity activity) {
        activity.httpAuthHandler = null;
    }

    /**
     * Main page loader. With filter set, URLs that are neither managed nor exempt go through the
     * time-window check. useReferer is passed on to ReferrerLoadTask. Nothing happens without an
     * active tab.
     */
    final void loadUrl(String url, boolean filter, boolean useReferer) {
        WebView browser = tabManager.getActiveWebView();
        if (browser == null) {
            return;
        }
        // While authentication is pending, the WebView cache is cleared before each load.
        if (AccountStore.getInstance().isAuthRequired()) {
            browser.clearCache(true);
        }
        // Offline, the dialog is shown but the URL still goes straight to the WebView, without
        // filtering and without the empty-URL check below.
        if (!networkAvailable) {
            showNoNetworkDialog();
            browser.loadUrl(url);
            return;
        } else {
            // An empty URL is ignored only when online.
            if ("".equals(url)) {
                return;
            } else {
                // Before a filter status page loads, an existing cookie for UrlStore entry 2 is
                // overwritten with the value of entry 10.
                if (FamilySmile.isFilterStatusPage(url)) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    if (cookieManager.getCookie(UrlStore.getInstance().getUrl(2)) != null) {
                        cookieManager.setCookie(UrlStore.getInstance().getUrl(2),
                                UrlStore.getInstance().getUrl(10));
                    }
                }
            }
        }
        // With filter on, managed and exempt URLs load through ReferrerLoadTask right away. Other
        // URLs first try the block page and load only when postUrlWithTimeWindow reports no active
        // block. With filter off, the WebView loads the URL itself and no referer is sent.
        if (filter) {
            if (!FamilySmile.isManagedUrl(url) && !matchesExemptPrefix(url)) {
                if (!this.postUrlWithTimeWindow(browser)) {
                    new ReferrerLoadTask(this, url, useReferer).execute();
                }
            } else {
                new ReferrerLoadTask(this, url, useReferer).execute();
            }
        } else {
            browser.loadUrl(url);
        }
    }

    static void clearHttpAuthHost(MainActivity activity) {
        activity.httpAuthHost = null;
    }

    static void clearHttpAuthRealm(MainActivity activity) {
        activity.httpAuthRealm = null;
    }

    static void clearAuthFailedDialog(MainActivity activity) {
        activity.authFailedDialog = null;
    }

    /**
     * Stores the flag on the FamilySmile application object, where app.isExiting reads it back in
     * onRestart.
     */
    final void setExiting(boolean exiting) {
        ((FamilySmile) getApplication()).setExiting(exiting);
    }

    static void markInitialized(MainActivity activity) {
        activity.initialized = true;
    }

    static void clearNoNetworkDialog(MainActivity activity) {
        activity.noNetworkDialog = null;
    }

    /**
     * Closes the tab at position. When only one tab is left, the task is sent to the background
     * and the tab is kept. Otherwise a neighbour is selected: with three tabs, closing position 2
     * selects 1, and closing position 1 keeps index 1, which after removal is the former third
     * tab.
     */
    static void closeTab(MainActivity activity, int position) {
        int count = activity.tabBar.getCount();
        if (1 >= count) {
            // setUserLeaving may throw IllegalStateException. It is ignored so the task still
            // moves to the back.
            try {
                ((FamilySmile) activity.getApplication()).setUserLeaving(true);
            } catch (IllegalStateException ignored) {
            }
            activity.moveTaskToBack(true);
        } else {
            int index = position;
            if (count == position + 1) {
                index = position - 1;
            }
            // The tab bar entry and the window are removed before switching, so index refers to
            // the shortened list.
            activity.tabBar.removeTab(position);
            activity.tabManager.removeWindow(position);
            activity.switchToTab(index);
            activity.tabBar.selectTab(index);
            activity.updateBackForwardButtons();
        }
    }

    /**
     * Replaces the tab content with the window list and hides the location bar. Setting
     * startPageShown makes back return to the current tab and hides both banners.
     */
    static void showWindowList(MainActivity activity) {
        activity.findViewById(R.id.locationbar).setVisibility(View.GONE);
        View contentView = new WindowsListLayout(activity);
        activity.showInContentArea(contentView);
        contentView.requestFocus();

        activity.startPageShown = true;
        activity.updateRegAdminBanner();
        activity.updateDeviceAdminWarning();
    }

    /**
     * Chooses the first startup screen in a fixed order: accessibility guide, data-saver guide,
     * then alarm guide, each opened over a fresh homepage tab. When no guide is needed, the
     * homepage opens only if no tab exists or the active tab has no URL yet.
     */
    private void routeStartup() {
        boolean accessibilityOff = DeviceUtils.isAccessibilityServiceDisabled(
                getApplicationContext(), getPackageName());
        if (accessibilityOff) {
            openStartPage(AppSettings.getInstance().getHomepage(), true);
            showAccessibilityGuide();
        } else {
            if (DeviceUtils.isDataSaverActive(getApplicationContext())) {
                openStartPage(AppSettings.getInstance().getHomepage(), true);
                showDataSaverGuide();
            } else {
                if (!DeviceUtils.canScheduleAlarms(getApplicationContext())) {
                    openStartPage(AppSettings.getInstance().getHomepage(), true);
                    showAlarmGuide();
                } else {
                    if (tabManager != null) {
                        if (tabManager.size() <= 0) {
                            openStartPage(AppSettings.getInstance().getHomepage(), true);
                        } else {
                            if (tabManager.getActiveWebView().getUrl() == null) {
                                loadUrl(AppSettings.getInstance().getHomepage(), true, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes option items from the current state. The menu_debug and menu_regist_member lookups
     * have no null check, so the menus passed here are expected to contain both.
     */
    final void updateMenuItems(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_new);
        if (menuItem != null) {
            // New tabs are disabled once WindowTabs reports the list as full.
            menuItem.setEnabled(!tabManager.isFull());
        }
        WebView browser = tabManager.getActiveWebView();
        // Forward is offered in the menu only on small screens. Large screens use btn_forward,
        // enabled by updateBackForwardButtons.
        if (!DeviceUtils.isLargeScreen(getApplicationContext())) {
            menuItem = menu.findItem(R.id.menu_forward);
            if (menuItem != null) {
                // Forward is enabled only if a non-block entry lies ahead, using the same count
                // that menu_forward navigates by.
                menuItem.setEnabled((browser != null) && (countForwardHistory(browser) > 0));
            }
        }
        updateStopRefreshMenu();
        menuItem = menu.findItem(R.id.menu_share);
        if (menuItem != null) {
            menuItem.setVisible(FamilySmile.hasShareHandler(getApplicationContext()));
        }
        menuItem = menu.findItem(R.id.menu_debug);
        menuItem.setVisible(false);
        // The register-member item is shown only while the stored admin id is empty. This matches
        // the condition for the banner in updateRegAdminBanner.
        String memberId = AccountStore.getInstance().getAdminId();
        boolean noMember = memberId.equals("");
        menuItem = menu.findItem(R.id.menu_regist_member);
        if (noMember) {
            menuItem.setVisible(true);
        }     else {
            menuItem.setVisible(false);
        }
    }

    /**
     * Reloads the active tab, giving the block page the first chance. Managed and exempt URLs
     * never trigger it. If the block page was posted, no reload follows; otherwise ReloadUrlTask
     * reloads the current URL. Offline, only the dialog appears.
     */
    final void reloadCurrentPage() {
        if (tabManager.getActiveWindow() == null) {
            return;
        }
        if (!networkAvailable) {
            showNoNetworkDialog();
            return;
        }
        final boolean postOk;
        if (FamilySmile.isManagedUrl(tabManager.getActiveWebView().getUrl()) ||
                matchesExemptPrefix(tabManager.getActiveWebView().getUrl())) {
            postOk = false;
        } else {
            postOk = postUrlWithTimeWindow(tabManager.getActiveWebView());
        }
        if (postOk) {
            return;
        }
        new ReloadUrlTask(this, tabManager.getActiveWebView().getUrl()).execute();
    }

    /**
     * Removes the first matching app scheme plus three more characters for "://", so scheme +
     * "://" + inner URL gives back the inner URL. A URL without such a prefix is returned
     * unchanged, and null stays null.
     */
    private static String stripAppScheme(String url) {
        if (url == null) {
            return null;
        }
        for (String scheme : FamilySmile.getAppSchemes()) {
            if (url.startsWith(scheme)) {
                return url.substring(scheme.length() + "://".length());
            }
        }
        return url;
    }

    /**
     * Asks for POST_NOTIFICATIONS with request code 3 on API 33 and later. Any open permission
     * dialog is dismissed first, and the pending flag stops overlapping requests. Below API 33
     * only the dismissal happens.
     */
    final void requestNotificationPermission() {
        if (null != permissionDialog && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        if (!DeviceUtils.isApi33OrLater()) {
            return;
        }
        if (permissionRequestPending) {
            return;
        }
        permissionRequestPending = true;
        requestPermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, 3);
    }

    /**
     * Same pattern for phone access with request code 1. The permission requested matches
     * hasPhonePermission for the API level, so the result can be checked again with it.
     */
    private void requestPhonePermission() {
        if (null != permissionDialog && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        if (permissionRequestPending) {
            return;
        }
        permissionRequestPending = true;
        if (DeviceUtils.isApi30OrLater()) {
            requestPermissions(
                    new String[] { Manifest.permission.READ_PHONE_NUMBERS }, 1);
        } else {
            requestPermissions(
                    new String[] { Manifest.permission.READ_PHONE_STATE }, 1);
        }
    }

    /**
     * Records the download in pendingDownload and requests storage write access with code 2.
     * onRequestPermissionsResult does nothing for code 2 unless pendingDownload is set, so the
     * order here matters. This request does not check permissionRequestPending.
     */
    final void prepareDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if (null != permissionDialog && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        pendingDownload = new DownloadRequest();
        pendingDownload.url = url;
        pendingDownload.userAgent = userAgent;
        pendingDownload.contentDisposition = contentDisposition;
        pendingDownload.mimeType = mimeType;
        pendingDownload.contentLength = contentLength;
        requestPermissions(
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
    }

    /**
     * One of several static helpers that let listener and task classes call package methods with
     * fixed arguments. This one filters and sends no referer.
     */
    static void loadUrlFiltered(MainActivity activity, String url) {
		activity.loadUrl(url, true, false);
	}

    /**
     * On large screens, resets the active tab's own favicon view to the default icon. Small
     * screens show the favicon through updateLocationBar instead.
     */
    private void showDefaultFavicon() {
        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
            ((ImageView) findViewInCurrentWindow(R.id.image_favicon)).
                    setImageResource(R.drawable.favicon);
        }
    }

    static void openTabPlain(MainActivity activity, String url) {
		activity.openTab(url, false, false);
	}

    /**
     * Shows the device-admin notice only when no full-screen view is up, a tab is showing instead
     * of the window list, an account id is stored and the device admin is active.
     */
    private void updateDeviceAdminWarning() {
        boolean show = customView == null
                && false == startPageShown
                && false == AccountStore.getInstance().getAccountId().equals("")
                && isDeviceAdminActive();
        findViewById(R.id.text_device_admin).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    static void loadUrlWithReferer(MainActivity activity, String url, boolean filter) {
		activity.loadUrl(url, filter, true);
	}

    static void updateTabBar(MainActivity activity) {
		if (DeviceUtils.isLargeScreen(activity.getApplicationContext())) {
            activity.tabBar.refresh();
        }
	}

    /**
     * Swaps the large-screen refresh and stop buttons, showing stop while loading. Small screens
     * use updateToolbarButtons and the menu instead.
     */
    private void setLoadingButtons(final boolean loading) {
        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
            View refreshButton = findViewById(R.id.btn_refresh);
            refreshButton.setVisibility(loading ? View.GONE : View.VISIBLE);
            View stopButton = findViewById(R.id.btn_stop);
            stopButton.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * If registration is still pending, wipes the stored account and URL data and the application
     * preferences. It also marks authentication selection as needed, so onRestart shows the
     * selection screen again.
     */
    static void clearUnfinishedRegistration(MainActivity activity) {
		if (AccountStore.getInstance().isAuthRequired()) {
            AccountStore.getInstance().clear();
            UrlStore.getInstance().clear();
            FamilySmile app = ((FamilySmile) activity.getApplication());
            app.setAuthSelectionNeeded(true);
            app.clearPreferences();
		}
	}

    /**
     * Writes url into the location bar; null shows an empty field. On small screens the favicon
     * goes here too, with the default icon when the bitmap is missing or has zero width or height.
     * The lock icon is shown only for https URLs.
     */
    final void updateLocationBar(final String url, final Bitmap favicon) {
        final TextView textView = (TextView) findViewById(R.id.text_url);
        if (null == url) {
            textView.setText("");
        } else {
            textView.setText(url);
        }
        if (!DeviceUtils.isLargeScreen(getApplicationContext())) {
            ImageView imageView = (ImageView) findViewById(R.id.image_favicon);
            if (null != imageView) {
                if (null == favicon || !(1 <= favicon.getWidth()) || !(1 <= favicon.getHeight())) {
                    imageView.setImageResource(R.drawable.favicon);
                } else {
                    imageView.setImageBitmap(favicon);
                }
            }
        }
        ImageView sslView = (ImageView) findViewById(R.id.image_ssl);
        if (null != sslView) {
            sslView.setVisibility(URLUtil.isHttpsUrl(url) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Replaces everything in the content area with view. Passing null just empties the area, which
     * onBackPressed does before removing a tab.
     */
    final void showInContentArea(View view) {
        FrameLayout contentArea = (FrameLayout) findViewById(R.id.content);
        contentArea.removeAllViews();
        if (null != view) {
            contentArea.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The three guide launchers share CLEAR_TOP and SINGLE_TOP, so a guide already on top is
     * reused. Their results chain to the next guide in onActivityResult.
     */
    final void showAccessibilityGuide() {
        Intent intent = new Intent(getApplicationContext(),
                AccessibilityGuideActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_ACCESSIBILITY_GUIDE);
    }

    /**
     * Enables or disables an image button and dims it to match: alpha 255 when enabled, 63 (about
     * a quarter opacity) when disabled. The alpha is set on the view's drawable, so the view is
     * expected to have one.
     */
    private void setButtonEnabled(int button, boolean enabled) {
        ImageView view = (ImageView) findViewById(button);
        view.setEnabled(enabled);
        view.getDrawable().setAlpha(enabled ? 255 : 63);
    }

    /**
     * Puts the active WebView back in the content area with a progress layout over it and
     * refreshes the location bar and banners. If the shown URL is now inside a block window, the
     * block page is posted.
     */
    private void showCurrentTab() {
        findViewById(R.id.locationbar).setVisibility(View.VISIBLE);
        WebView contentView = tabManager.getActiveWebView();
        if (null != contentView) {
            updateLocationBar(contentView.getUrl(), contentView.getFavicon());
            showInContentArea(contentView);
            View progress = LayoutInflater.from(this).
                    inflate(R.layout.progressbar, null);
            FrameLayout layout = (FrameLayout) findViewById(R.id.content);
            // The progress layout is added after the WebView so it draws on top of it.
            layout.addView(progress);
            if (!DeviceUtils.isLargeScreen(getApplicationContext())) {
                // Focus goes to the WebView only on small screens, so keys and scrolling reach the
                // page.
                contentView.requestFocus();
            }
            redirectIfBlocked(contentView);
        }
        startPageShown = false;
        updateRegAdminBanner();
        updateDeviceAdminWarning();
    }

    /**
     * Case-insensitive prefix test against AppWatchConstants.EXEMPT_URLS. Exempt URLs skip the
     * block-page check, just like managed URLs. Null returns false.
     */
    public static boolean matchesExemptPrefix(String url) {
        if (null == url) {
            return false;
        }
        for (String exempt : AppWatchConstants.EXEMPT_URLS) {
            if (url.toLowerCase().startsWith(exempt.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the system device-admin screen for FSDeviceAdminReceiver with the app's explanation.
     * deviceAdminRequested stops onRestart from opening it again before the result arrives.
     */
    final void requestDeviceAdmin() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                new ComponentName(this, FSDeviceAdminReceiver.class));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.devadmin_explanation));
        startActivityForResult(intent, REQUEST_ACTIVATE_DEVICE_ADMIN);
        deviceAdminRequested = true;
    }

    /**
     * Shown at most once at a time. clearAuthFailedDialog resets the field so a later failure can
     * show it again.
     */
    static void showAuthFailedDialog(MainActivity activity) {
		if (activity.authFailedDialog == null) {
            activity.authFailedDialog = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(R.string.auth_msg_title_failed)
                    .setMessage(R.string.auth_failed_401)
                    .setPositiveButton(android.R.string.ok, new MainActivityDialogListener(activity, 1))
                    .show();
        }
	}

    /**
     * Moves steps entries through history, with negative steps going back. During a block window,
     * staying on the block page does nothing. A target that is neither managed nor exempt is
     * replaced by a POST to the block page.
     */
    final void navigateHistory(WebView browser, int steps) {
        Pair<Boolean, TimeBlockInfo> pair = ((FamilySmile) getApplication()).getBrowserBlockState();
        if (pair.first) {
            String postInput;
            String currentUrl = browser.getUrl();
            if (FamilySmile.getBlockPageUrl().equals(currentUrl)) {
                return;
            }
            WebBackForwardList history = browser.copyBackForwardList();
            int historyIndex = history.getCurrentIndex();
            // steps comes from countBackHistory or countForwardHistory, which only count entries
            // that exist, so the target index is inside the list.
            WebHistoryItem item = history.getItemAtIndex(historyIndex + steps);
            String nextUrl = item.getUrl();
            if (!FamilySmile.isManagedUrl(nextUrl) && !matchesExemptPrefix(nextUrl)) {
                // If start and end week and hour are both equal, the body is empty. Otherwise the
                // window is sent as form fields: week 1 hour 9 to week 1 hour 17 gives
                // fromweek=1&fromhour=9&toweek=1&tohour=17.
                if (pair.second.startWeek == pair.second.endWeek && pair.second.startHour == pair.second.endHour) {
                    postInput = "";
                } else {
                    postInput = "fromweek=" + pair.second.startWeek + "&fromhour=" + pair.second.startHour + "&toweek=" + pair.second.endWeek + "&tohour=" + pair.second.endHour;
                }
                browser.stopLoading();
                browser.postUrl(FamilySmile.getBlockPageUrl(), postInput.getBytes());
                return;
            }
        }
        browser.goBackOrForward(steps);
    }

    final void showAlarmGuide() {
        Intent intent = new Intent(getApplicationContext(),
                AlarmSetGuideActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 14);
    }

    /**
     * True when WRITE_EXTERNAL_STORAGE is already granted, meaning DeviceUtils reports nothing
     * missing.
     */
    static boolean hasStoragePermission(MainActivity activity) {
        String[] missing = DeviceUtils.getMissingPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE });
        return missing.length == 0;
    }

    /**
     * Posts the block page over the tab's current URL when a block window applies. It is skipped
     * while authentication is pending, for a null tab or URL, and for managed or exempt URLs.
     */
    private void redirectIfBlocked(WebView browser) {
        if (AccountStore.getInstance().isAuthRequired()) {
            return;
        }
        if (null == browser) {
            return;
        }
        String entryUrl = browser.getUrl();
        if (null == entryUrl) {
            return;
        }
        if (!FamilySmile.isManagedUrl(entryUrl) && !matchesExemptPrefix(entryUrl)) {
            postUrlWithTimeWindow(browser);
        }
    }

    /**
     * Hides the location bar and admin banner and shows the authentication layout.
     * startSubscription and onRestart detect this layout through R.id.layout_auth. With closeTabs
     * set, every tab is closed.
     */
    private void showAuthScreen(boolean closeTabs) {
        findViewById(R.id.locationbar).setVisibility(View.GONE);
        findViewById(R.id.layout_reg_admin).setVisibility(View.GONE);
        View authView = LayoutInflater.from(this).inflate(R.layout.authentication, null);
        showInContentArea(authView);
        if (closeTabs) {
            tabManager.closeAll();
            if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                tabBar.refresh();
            }
        }
    }

    /**
     * Unknown disposition and MIME type, with content length -1.
     */
    static void prepareDownloadDefault(MainActivity activity, String url, String userAgent) {
		activity.prepareDownload(url, userAgent, null, null, -1);
	}

    static void startDownloadDefault(MainActivity activity, String url, String userAgent) {
		activity.startDownload(url, userAgent, null, null, -1);
	}

    /**
     * Resets to one blank tab. It clears the location bar and lock icon, closes all tabs,
     * refreshes the large-screen tab bar, then opens and shows a new empty tab.
     */
    final void clearToNewTab() {
        updateLocationBar("", null);
        ImageView sslView = ((ImageView) findViewById(R.id.image_ssl));
        if (null != sslView) {
            sslView.setVisibility(View.GONE);
        }
        tabManager.closeAll();
        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
            tabBar.refresh();
        }
        openBlankTab();
        showTabView();
    }

    final void showDataSaverGuide() {
        Intent intent = new Intent(getApplicationContext(),
                DataSaverGuideActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 7);
    }

    /**
     * Removes database entries whose content URIs can no longer be read and cancels their
     * notifications. It then opens the system downloads list. If no app handles that, it falls
     * back to a document picker whose result opens the chosen file.
     */
    private void openDownloads() {
        ArrayList<Integer> list = DownloadDatabase.getInstance(
                getApplicationContext()).removeUnreadableContentUris();
        DownloadNotifier notifier = DownloadNotifier.getInstance(getApplicationContext());
        for (Integer id : list) {
            notifier.cancelNotification(id);
        }

        try {
            Intent intent = new Intent();
            intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
        } catch (Exception e1) {
            Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            documentIntent.setType("*/*");
            documentIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            try {
                startActivityForResult(documentIntent, REQUEST_CODE_OPEN_DOCUMENT);
            } catch (Exception e2) {
                Toast.makeText(this, getString(R.string.downloads_err_no_app),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A null URL opens an empty, unfiltered tab that does not close on back.
     */
    final void openBlankTab() {
        this.openTab(null, false, false);
    }

    /**
     * Leaves any full-screen video and clears the location bar. Calling openStartPage with null
     * opens no new tab.
     */
    final void activateTabUI() {
        exitFullscreenVideo();
        startPageShown = false;
        clearLocationBar(this);
        openStartPage(null, false);
    }

    /**
     * Stores handler, host and realm in fields so the dialog can be rebuilt when the configuration
     * changes. When username or password is given, the fields are prefilled.
     */
    private void showHttpAuthDialog(HttpAuthHandler handler, String host, String realm,
                                    String username, String password) {
        httpAuthHandler = handler;
        httpAuthHost = host;
        httpAuthRealm = realm;

        String title = getString(R.string.httpauth_title, host, realm);
        View view = LayoutInflater.from(this).inflate(R.layout.http_auth, null);
        if (null != username) {
            ((EditText) view.findViewById(R.id.edit_username)).setText(username);
        }
        if (null != password) {
            ((EditText) view.findViewById(R.id.edit_password)).setText(password);
        }

        // Resolves the theme's alert icon attribute, so the dialog icon matches the current theme.
        final TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
        int iconResId = typedValue.resourceId;
        httpAuthDialog = new AlertDialog.Builder(this)
                .setIcon(iconResId)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.httpauth_button_signin, new AuthSignInListener(this, view, host, realm, handler))
                .setNegativeButton(android.R.string.cancel, new AuthCancelListener(this, handler))
                .setOnCancelListener(new AuthCancelListener(this, handler))
                .show();
    }

    /**
     * Only one no-network dialog exists at a time. clearNoNetworkDialog resets the field so the
     * dialog can appear again.
     */
    final void showNoNetworkDialog() {
        if (noNetworkDialog == null) {
            noNetworkDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.err_title_no_network)
                    .setMessage(R.string.err_no_network)
                    .setPositiveButton(android.R.string.ok, new ClickHandler(1, this))
                    .setOnCancelListener(new NoNetworkCancelListener(this))
                    .show();
        }
    }

    static void loadUrlPlain(MainActivity activity, String url, boolean filter) {
		activity.loadUrl(url, filter, false);
	}

    /**
     * Adds a window and makes it active. A negative index means no window was added, and nothing
     * else happens. closesOnBack marks the tab for removal when back leaves it.
     */
    private void openTab(String url, boolean filter, boolean closesOnBack) {
        int index = tabManager.addWindow(getApplicationContext(), closesOnBack);
        if (index < 0) {
            return;
        } else {
            switchToTab(index);
            if (url != null) {
                loadUrl(url, filter, false);
            }
        }
    }

    /**
     * Opens the privacy policy for a result. onActivityResult reopens it on RESULT_CANCELED.
     * privacyPolicyRequested keeps onRestart from opening a second copy.
     */
    private void showPrivacyPolicy() {
        Intent intent = new Intent(this, AppPrivacyPolicyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_PRIVACY_POLICY);
        privacyPolicyRequested = true;
    }

    /**
     * Starts a download after checking the URL, the network and mounted storage. On API 29 and
     * later the user picks a target through a create-document screen, and onActivityResult
     * finishes the job. Earlier versions write directly to the public Downloads folder.
     */
    final void startDownload(String url, String userAgent, String contentDisposition,
                             String mimeType, long contentLength) {
        if (url == null) {
            Log.e(NS_FAMILYSMILE_MAINACTIVITY, "url not found");
            return;
        }
        if (!networkAvailable) {
            showNoNetworkDialog();
            return;
        }
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            int titleId;
            int messageId;
            // Picks the error text for the storage state: shared, read-only, or anything else
            // treated as missing.
            if (Environment.MEDIA_SHARED.equals(state)) {
                titleId = R.string.downloads_err_title_sdcard_shared;
                messageId = R.string.downloads_err_sdcard_shared;
            } else {
                if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    titleId = R.string.downloads_err_title_sdcard_ro;
                    messageId = R.string.downloads_err_sdcard_ro;
                } else {
                    titleId = R.string.downloads_err_title_no_sdcard;
                    messageId = R.string.downloads_err_no_sdcard;
                }
            }
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
            int iconResId = typedValue.resourceId;
            new AlertDialog.Builder(this)
                    .setIcon(iconResId)
                    .setTitle(titleId)
                    .setMessage(messageId)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // pendingDownload keeps the request until the picker returns a target URI.
        if (DeviceUtils.isApi29OrLater()) {
            pendingDownload = new DownloadRequest();
            pendingDownload.url = url;
            pendingDownload.userAgent = userAgent;
            pendingDownload.contentDisposition = contentDisposition;
            pendingDownload.mimeType = mimeType;
            pendingDownload.contentLength = contentLength;
            String title;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // With a known MIME type, the suggested name comes from guessFileName. For data: URLs
            // it comes from a timestamp of year, month, day, hour, minute, second and milliseconds
            // joined by hyphens.
            if (null != pendingDownload.mimeType && 0 < pendingDownload.mimeType.length()) {
                intent.setType(pendingDownload.mimeType);
                if (!URLUtil.isDataUrl(url)) {
                    title = URLUtil.guessFileName(url, contentDisposition, mimeType);
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S");
                    Date now = new Date();
                    title = format.format(now);
                }
            } else if (!URLUtil.isDataUrl(url)) {
                new DownloadPrepareTask(this, url, userAgent).execute();
                return;
            } else {
                // A data: URL carries its own type. If DataUri cannot parse it, the download is
                // dropped with an error toast.
                try {
                    DataUri decoder = new DataUri(url);
                    pendingDownload.mimeType = decoder.getMimeType();
                    intent.setType(pendingDownload.mimeType);
                } catch (Exception ex) {
                    Toast.makeText(this, getString(R.string.downloads_err_misc), Toast.LENGTH_SHORT).show();
                    return;
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S");
                Date now = new Date();
                title = format.format(now);
            }
            intent.putExtra(Intent.EXTRA_TITLE, title);
            try {
                startActivityForResult(intent, REQUEST_CODE_CREATE_DOCUMENT);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getString(R.string.downloads_err_misc), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Legacy path. The Downloads directory is created if it is missing (one level only),
            // and the URL's cookies are passed so the service can send them.
            String directory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String cookies = CookieManager.getInstance().getCookie(url);

            File destDir = new File(directory);
            if (destDir.exists() && !destDir.isDirectory()) {
                Log.e(NS_FAMILYSMILE_MAINACTIVITY, "Destination is not a directory: " + directory);
                return;
            } else {
                if (!destDir.exists()) {
                    destDir.mkdir();
                }
            }
            Intent intent = new Intent(getApplicationContext(), DownloadsServiceV11.class);
            intent.putExtra("action", "start");
            intent.putExtra("dest", directory);
            intent.putExtra("url", url);
            if (contentDisposition != null) {
                intent.putExtra("content_disposition", contentDisposition);
            }
            if (mimeType != null) {
                intent.putExtra("mime_type", mimeType);
            }
            intent.putExtra("content_length", contentLength);
            intent.putExtra("user_agent", userAgent);
            intent.putExtra("cookies", cookies);
            // startService returns null when the service cannot be found. The pending toast
            // appears only when it started.
            if (startService(intent) != null) {
                Toast.makeText(this, getString(R.string.downloads_pending), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * On a private profile, closes every tab behind the authentication layout and shows a notice
     * that cannot be cancelled. Its button's listener receives this activity. A notice that is
     * already showing is not shown twice.
     */
    private void showPrivateSpaceDialog() {
        if ((privateSpaceDialog != null) && privateSpaceDialog.isShowing()) {
            return;
        }
        showAuthScreen(true);
        privateSpaceDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.private_space_dialog_title)
                .setMessage(R.string.private_space_dialog_message)
                .setPositiveButton(android.R.string.ok, new FinishActivityListener(this))
                .setCancelable(false)
                .create();
        privateSpaceDialog.show();
    }

    // Back step that skips block-page entries; 0 when only block pages (or nothing) lie behind.
    static int countBackHistory(WebView browser) {
        // Example: with history [A, block, block, current], index 2 is a block page (count -2),
        // index 1 is a block page (-3), then index 0 is A and -3 is returned, a jump straight to
        // A. A null URL also stops the scan with the count so far.
        WebBackForwardList history = browser.copyBackForwardList();
        if (history == null) {
            return 0;
        }

        int count = -1;
        for (int i = history.getCurrentIndex() - 1; i >= 0; i--) {
            String historyUrl = history.getItemAtIndex(i).getUrl();
            if (historyUrl == null) {
                return count;
            }
            if (historyUrl.compareToIgnoreCase("file:///android_asset/block/block.html") != 0) {
                return count;
            }
            count--;
        }
        return 0;
    }

    /**
     * Shows the register-admin banner when no full-screen view is up, a tab is showing, an account
     * id is stored and no admin id is stored. On large screens in multi-window mode (API 24+), a
     * tab-sized warning icon is used.
     */
    private void updateRegAdminBanner() {
        boolean show = customView == null
                && false == startPageShown
                && false == AccountStore.getInstance().getAccountId().equals("")
                && true == AccountStore.getInstance().getAdminId().equals("");
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_reg_admin);
        ImageView imageView = (ImageView) findViewById(R.id.image_warning);
        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
            if (DeviceUtils.isApi24OrLater()) {
                if (isInMultiWindowMode()) {
                    imageView.setImageResource(R.drawable.sp_warn40_tab);
                }
            }
        }
        TextView textView = (TextView) findViewById(R.id.text_reg_admin);
        if (show) {
            layout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * On large screens the controls live inside the active window's tab view; otherwise they live
     * in the activity layout.
     */
    private View findViewInCurrentWindow(int id) {
        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
            View view = tabManager.getActiveWindow().getView();
            return view.findViewById(id);
        }
        return findViewById(id);
    }

    /**
     * The stopping flag suppresses repeat toasts and stops until onPageFinished clears it.
     */
    final void stopLoading() {
        WebWindow window = tabManager.getActiveWindow();
        if (window != null && !stopping) {
            stopping = true;
            WebView webView = window.getWebView();
            webView.stopLoading();
            Toast.makeText(this, R.string.msg_stopping, Toast.LENGTH_SHORT).show();
            setLoadingButtons(false);
        }
    }

    /**
     * On large screens, finds a control in the tab view of the window that owns webView. It falls
     * back to the activity layout when no window owns it. The active window gets its tab layout
     * created on demand if it has none.
     */
    private View findViewInWindow(int id, View webView) {
        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
            WebWindow window = null;
            if (webView != tabManager.getActiveWebView()) {
                int size = tabManager.size();
                for (int i = 0; i < size; i++) {
                    if (webView == tabManager.getWindow(i).getWebView()) {
                        window = tabManager.getWindow(i);
                        break;
                    }
                }
                if (window == null) {
                    return findViewById(id);
                }
            } else {
                window = tabManager.getActiveWindow();
                if (window.getTabView() == null || window.getTabLayoutId() == 0) {
                    window.useTabLayout(this);
                }
            }
            return window.getView().findViewById(id);
        }
        return findViewById(id);
    }

    /**
     * Shows stop while the active tab loads and refresh otherwise, in both the options menu and
     * secondaryMenu. Large screens use setLoadingButtons instead.
     */
    final void updateStopRefreshMenu() {
        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
            return;
        }
        WebWindow window = tabManager.getActiveWindow();
        if (window == null) {
            return;
        }
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.menu_stop);
            if (item != null) {
                item.setVisible(window.isLoading());
            }
            item = optionsMenu.findItem(R.id.menu_refresh);
            if (item != null) {
                item.setVisible(!window.isLoading());
            }
        }
        if (secondaryMenu != null) {
            MenuItem item = secondaryMenu.findItem(R.id.menu_stop);
            if (item != null) {
                item.setVisible(window.isLoading());
            }
            item = secondaryMenu.findItem(R.id.menu_refresh);
            if (item != null) {
                item.setVisible(!window.isLoading());
            }
        }
    }

    // Forward step that skips block-page entries; 0 when only block pages (or nothing) lie ahead.
    static int countForwardHistory(WebView webView) {
        // Example: with [A, current, block, B] and the current entry at index 1, index 2 is a
        // block page (count 2), then B at index 3 returns 2.
        if (webView == null) {
            return 0;
        }

        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        if (webBackForwardList == null) {
            return 0;
        }

        int count = 1;
        for (int i = webBackForwardList.getCurrentIndex() + 1; i < webBackForwardList.getSize(); i++) {
            String url = webBackForwardList.getItemAtIndex(i).getUrl();
            if (url == null) {
                return count;
            }
            if (url.compareToIgnoreCase("file:///android_asset/block/block.html") != 0) {
                return count;
            }
            count++;
        }
        return 0;
    }

    /**
     * On small screens, switches the stop and refresh images to follow the active tab's loading
     * state, then updates the matching menu items.
     */
    private void updateToolbarButtons() {
        if (!DeviceUtils.isLargeScreen(getApplicationContext())) {
            WebWindow window = tabManager.getActiveWindow();
            if (window != null) {
                View stopButton = findViewById(R.id.image_stop);
                View refreshButton = findViewById(R.id.image_refresh);
                if (window.isLoading()) {
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                } else {
                    stopButton.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.VISIBLE);
                }
            }
        }
        updateStopRefreshMenu();
    }

    /**
     * Reads connectivity again and passes a change only to the active WebView. Other tabs get the
     * current state when switchToTab activates them.
     */
    private void updateNetworkState() {
        boolean oldState = networkAvailable;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(
                Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        networkAvailable = activeNetwork != null && activeNetwork.isConnected();
        if (oldState != networkAvailable) {
            WebWindow window = tabManager.getActiveWindow();
            if (window != null) {
                WebView webView = tabManager.getActiveWebView();
                webView.setNetworkAvailable(networkAvailable);
            }
        }
    }

    /**
     * Refreshes the banners, shows the location bar and hides the soft keyboard. With a URL, opens
     * and shows a new tab; then focuses whichever tab is active.
     */
    final void openStartPage(String url, boolean filter) {
        updateRegAdminBanner();
        updateDeviceAdminWarning();
        findViewById(R.id.locationbar).setVisibility(View.VISIBLE);
        FrameLayout layout = (FrameLayout) findViewById(R.id.content);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
        if (url != null) {
            openTab(url, filter, false);
            showTabView();
        }
        View view = tabManager.getActiveWebView();
        if (view != null) {
            view.requestFocus();
        }
    }

    /**
     * Undoes showCustomView: it empties and hides the custom frame, tells WebChromeClient the view
     * is hidden, clears both references and restores the normal UI. Does nothing when nothing is
     * full-screen.
     */
    final void exitFullscreenVideo() {
        if (customView == null) {
            return;
        }
        FrameLayout frame = (FrameLayout) findViewById(R.id.custom);
        frame.setVisibility(View.GONE);
        frame.removeAllViews();
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        customView = null;
        findViewById(R.id.locationbar).setVisibility(View.VISIBLE);
        updateRegAdminBanner();
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        updateDeviceAdminWarning();
        // The page-load manager is resumed only after the normal UI is back.
        PageLoadManager.getInstance().onResume();
    }

    /**
     * Returns false when no block window is active. Otherwise it stops the current load, POSTs the
     * window to the block page (encoded as in navigateHistory) and returns true, so callers skip
     * their own load.
     */
    final boolean postUrlWithTimeWindow(WebView browser) {
        Pair<Boolean, TimeBlockInfo> pair = ((FamilySmile) getApplication()).getBrowserBlockState();
        if (!pair.first) {
            return false;
        }
        final String input;
        if (pair.second.startWeek == pair.second.endWeek && pair.second.startHour == pair.second.endHour) {
            input = "";
        } else {
            input = "fromweek=" + pair.second.startWeek + "&fromhour=" + pair.second.startHour + "&toweek=" + pair.second.endWeek + "&tohour=" + pair.second.endHour;
        }
        browser.stopLoading();
        browser.postUrl(FamilySmile.getBlockPageUrl(), input.getBytes());
        return true;
    }

    /**
     * Typed URLs are filtered and sent with a referer.
     */
    final void handleUrlInput(String url) {
        loadUrl(url, true, true);
    }

    /**
     * API 29+ downloads go through the document picker and need no storage permission. Earlier
     * versions download at once when permission is already granted, and otherwise ask first
     * through prepareDownload.
     */
    final void startDownloadIfPermitted(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
		if ((DeviceUtils.isApi29OrLater()
                || DeviceUtils.getMissingPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}).length == 0)) {
            startDownload(url, userAgent, contentDisposition, mimeType, contentLength);
        } else {
            prepareDownload(url, userAgent, contentDisposition, mimeType, contentLength);
        }
	}

    /**
     * WebView finish callback. It refreshes buttons, the lock icon, title and favicon, and hides
     * the progress bar. Below API 29 it also flushes cookies through CookieSyncManager.
     */
    final void onPageFinished(WebView browser, String url) {
        updateToolbarButtons();
        ImageView sslView = ((ImageView) findViewById(R.id.image_ssl));
        sslView.setVisibility(URLUtil.isHttpsUrl(url) ? View.VISIBLE : View.GONE);
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        if (null != progress) {
            progress.setVisibility(View.INVISIBLE);
        }
        // A page with no title gets the "untitled" label on large screens; small screens leave the
        // title untouched.
        if (browser.getTitle() == null) {
            if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                TextView titleText = (TextView) findViewInCurrentWindow(R.id.text_title);
                titleText.setText(R.string.windows_untitled);
            }
        } else {
            updateTitle(browser, browser.getTitle());
        }
        if (browser.getFavicon() == null) {
            showDefaultFavicon();
        } else {
            updateFavicon(browser, browser.getFavicon());
        }
        if (!DeviceUtils.isApi29OrLater()) {
            CookieSyncManager.getInstance().sync();
        }
        // Clearing stopping here lets the next stopLoading act again.
        stopping = false;
        updateBackForwardButtons();
        setLoadingButtons(false);
    }

    /**
     * WebView start callback. It warns when offline but lets the load go on, shows the URL with
     * the default favicon and a "loading" title, and hides the lock icon until the page finishes.
     */
    final void onPageStarted(String url, Bitmap favicon) {
        if (!networkAvailable) {
            showNoNetworkDialog();
        }

        updateLocationBar(url, favicon);
        updateToolbarButtons();
        showDefaultFavicon();
        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
            TextView titleText = (TextView) findViewInCurrentWindow(R.id.text_title);
            titleText.setText(R.string.windows_nowloading);
        }
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        if (progress != null) {
            // Progress restarts from 0 only when the bar was hidden. A load that starts while the
            // bar is showing keeps its current value.
            if (progress.getVisibility() != View.VISIBLE) {
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);
            }
        }
        ((ImageView) findViewById(R.id.image_ssl)).setVisibility(View.GONE);
        // A favicon that arrives with the start is saved when history is remembered.
        if (favicon != null) {
            if (AppSettings.getInstance().isRememberHistory()) {
                new SaveBitmapTask(this, url, favicon).execute();
            }
        }
        setLoadingButtons(true);
        if (!DeviceUtils.isApi29OrLater()) {
            CookieSyncManager.getInstance().resetSync();
        }
    }

    /**
     * Answers an HTTP auth challenge from stored credentials when the handler allows it. The
     * credentials are cached in the application's httpAuthCache and the request proceeds;
     * otherwise the user is asked.
     */
    final void onReceivedHttpAuthRequest(WebView browser, HttpAuthHandler handler, String host, String realm) {
        String userName = null;
        String password = null;
        if ((browser != null) && handler.useHttpAuthUsernamePassword()) {
            String[] namePassword;
            // From API 29 the stored credentials are read from WebViewDatabase. Any failure leaves
            // them null, which leads to the dialog.
            if (DeviceUtils.isApi29OrLater()) {
                namePassword = null;
                try {
                    WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(getApplicationContext());
                    namePassword = webViewDatabase.getHttpAuthUsernamePassword(host, realm);
                } catch (Throwable ex) {
                    // Ignored
                }
            } else {
                namePassword = browser.getHttpAuthUsernamePassword(host, realm);
            }
            // Only a two-element result is used, read as name then password.
            if (namePassword != null && 2 == namePassword.length) {
                userName = namePassword[0];
                password = namePassword[1];
            }
        }
        // Both values must be present; otherwise the dialog opens with empty fields.
        if (userName != null && password != null) {
            ((FamilySmile) getApplication()).httpAuthCache.entries.put(
                    new Pair<>(host, realm), new Pair<>(userName, password));
            handler.proceed(userName, password);
        } else {
            showHttpAuthDialog(handler, host, realm, null, null);
        }
    }

    /**
     * Shows the favicon in the tab's own view. A missing or zero-sized bitmap shows the default
     * icon and is not saved. For history, the URL and original URL come from the active tab.
     */
    final void updateFavicon(WebView browser, Bitmap favicon) {
        ImageView imageView = (ImageView) findViewInWindow(R.id.image_favicon, browser);
        if (favicon == null || !(1 <= favicon.getWidth()) || !(1 <= favicon.getHeight())) {
            if (null != imageView) {
                imageView.setImageResource(R.drawable.favicon);
            }
            return;
        }
        if (null != imageView) {
            imageView.setImageBitmap(favicon);
        }
        if (AppSettings.getInstance().isRememberHistory()) {
            WebView view = tabManager.getActiveWebView();
            if (null == view) {
                return;
            }
            final String url = view.getUrl();
            final String original = view.getOriginalUrl();
            (new BitmapSaveTask(this, url, original, favicon)).execute();
        }
    }

    /**
     * Large screens show the title in the tab of browser. When history is remembered, title and
     * URL are written by ContentWriteTask.
     */
    final void updateTitle(WebView browser, String title) {
        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
            TextView view = (TextView) findViewInWindow(R.id.text_title, browser);
            view.setText(title);
        }
        if (AppSettings.getInstance().isRememberHistory()) {
            final String url = browser.getUrl();
            new ContentWriteTask(this, title, url).execute();
        }
    }

    /**
     * Closes every tab showing a managed non-status page. A single such tab is replaced by a fresh
     * homepage tab. The active index is adjusted for each removal: with three tabs and tab 2
     * active, closing tab 2 makes 1 active; with tab 1 active, closing tab 0 makes 0 active.
     */
    public final void closeManagedNonStatusTabs() {
        int size = tabManager.size();
        for (int i = 0; i < size; i++) {
            String url = tabManager.getWindow(i).getWebView().getUrl();
            if (FamilySmile.isManagedNonStatusPage(url)) {
                if (1 >= size) {
                    clearToNewTab();
                    loadUrl(AppSettings.getInstance().getHomepage(), true, true);
                    return;
                }
                int activeIndex = tabManager.getActiveIndex();
                if (activeIndex <= i) {
                    if (activeIndex == i) {
                        activeIndex = size == i + 1 ? i - 1 : i;
                    }
                } else {
                    --activeIndex;
                }
                if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                    tabBar.removeTab(i);
                    tabBar.selectTab(activeIndex);
                }
                tabManager.removeWindow(i);
                switchToTab(activeIndex);
                updateBackForwardButtons();
                // size and i are decremented, so the tab that moved into slot i is checked next.
                --size;
                --i;
            }
        }
    }

    /**
     * Closes the first tab showing the filter status page, with the same index rules. If it was
     * the only tab, a blank tab replaces it and statusTabClosed makes onResume load the homepage.
     */
    public final void closeFilterStatusTab() {
        int size = tabManager.size();
        for (int i = 0; i < size; i++) {
            String url = tabManager.getWindow(i).getWebView().getUrl();
            if (FamilySmile.isFilterStatusPage(url)) {
                if (1 >= size) {
                    clearToNewTab();
                    statusTabClosed = true;
                    return;
                }
                int activeIndex = tabManager.getActiveIndex();
                if (activeIndex <= i) {
                    if (activeIndex == i) {
                        activeIndex = size == i + 1 ? i - 1 : i;
                    }
                } else {
                    --activeIndex;
                }
                if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                    tabBar.removeTab(i);
                    tabBar.selectTab(activeIndex);
                }
                tabManager.removeWindow(i);
                switchToTab(activeIndex);
                updateBackForwardButtons();
                return;
            }
        }
    }

    /**
     * When registered and with the device admin active, sends a RESET intent to this activity.
     * onNewIntent runs ResetDataTask for it unless the activity was only brought to the front.
     */
    public final void restartForReset() {
        if (false == AccountStore.getInstance().isAuthRequired() && this.isDeviceAdminActive()) {
            Intent intent = new Intent("jp.jalnoren.familysmile.RESET", null,
                    this.getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Works out the foreground package. When another app is in front, or alreadyTriggered is set,
     * it wipes browser data and tabs on a registered device with an active device admin. onResume
     * then loads the homepage.
     */
    public final void checkForegroundApp(boolean alreadyTriggered) {
        String currentPackage;
        // From API 31, without the real-tasks permission, the accessibility service reports the
        // package. Otherwise the base activity of the top running task is used, or an empty string
        // when it is unknown.
        if (!DeviceUtils.hasRealTasksPermission(getApplicationContext())
                && DeviceUtils.isApi31OrLater()) {
            currentPackage = FSAccessibilityService.getForegroundPackage();
        } else {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.RunningTaskInfo taskInfo = null;
            if (activityManager != null) {
                List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
                if (runningTasks != null && runningTasks.size() > 0
                        && runningTasks.get(0).topActivity != null) {
                    taskInfo = runningTasks.get(0);
                }
            }
            currentPackage = taskInfo != null && taskInfo.baseActivity != null
                    ? taskInfo.baseActivity.getPackageName() : "";
        }

        if (alreadyTriggered || false == getPackageName().equals(currentPackage)) {
            if (false == AccountStore.getInstance().isAuthRequired() && this.isDeviceAdminActive()) {
                ((FamilySmile) getApplication()).clearBrowserData();
                clearToNewTab();
                homeReloadPending = true;
            }
        }
    }

    /**
     * Skipped on a private profile; otherwise checks the active tab's URL against the block
     * window.
     */
    public final void reloadIfNotBlocked() {
        if (DeviceUtils.isPrivateProfile(this)) {
            return;
        }
        redirectIfBlocked(tabManager.getActiveWebView());
    }

    /**
     * Called by AppSettings. onCreate triggers it at once through notifyListeners, so
     * autoResetOnClose is set before tab state is restored. The settings are also passed on to the
     * page-load manager.
     */
    @Override
    public final void onResult(AppSettings settings) {
        autoResetOnClose = (settings.isAutoResetEnable() && settings.isAutoResetOnClose());
        PageLoadManager.getInstance().onResult(settings);
    }

    /**
     * The large-screen back and forward buttons follow the block-aware history counts: back is
     * enabled when countBackHistory is negative, forward when countForwardHistory is positive.
     */
    final void updateBackForwardButtons() {
        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
            WebView browser = tabManager.getActiveWebView();
            if (browser == null) {
                setButtonEnabled(R.id.btn_back, false);
                setButtonEnabled(R.id.btn_forward, false);
            } else {
                setButtonEnabled(R.id.btn_back, countBackHistory(browser) < 0);
                setButtonEnabled(R.id.btn_forward, countForwardHistory(browser) > 0);
            }
        }
    }

    final boolean shouldOverrideUrl(WebView browser, String url) {
        String actual = stripAppScheme(url);
        if (null == actual) {
            return false;
        }
        if (URLUtil.isAboutUrl(actual)) {
            return false;
        }
        if (actual.startsWith("block://apply")) {
            try {
                // The url query parameter is read from the URL as received, before any app scheme
                // is removed.
                Uri uri = Uri.parse(url);
                String urlParam = uri.getQueryParameter("url");

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.release_request_url_dialog_title)
                        .setMessage(getString(R.string.release_request_url_dialog_desc, urlParam))
                        .setPositiveButton(android.R.string.ok, new UrlDialogClickListener(MainActivity.this, urlParam, 0))
                        .setNegativeButton(android.R.string.cancel, new NoOpDialogListener())
                        .create()
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        // Network URLs return true in both branches, so the WebView never loads them itself.
        // Offline they are dropped and the dialog is shown.
        if (URLUtil.isNetworkUrl(actual)) {
            if (networkAvailable) {
                if (FamilySmile.isManagedUrl(actual) ||
                        matchesExemptPrefix(actual)) {
                    new ReferrerLoadTask(MainActivity.this, actual, true).execute();
                } else {
                    if (!postUrlWithTimeWindow(browser)) {
                        new ReferrerLoadTask(MainActivity.this, actual, true).execute();
                    }
                }
            } else {
                showNoNetworkDialog();
            }
            return true;
        } else if (url.startsWith("control-auoneidsetting://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                browser.getContext().startActivity(intent);
            } catch (Throwable ignored) {
            }
            return true;
        } else if (actual.startsWith("block://detail")) {
            detailDialog = (new AlertDialog.Builder(MainActivity.this))
                    .setTitle(R.string.block_detail_dialog_title)
                    .setMessage(R.string.block_url_dialog_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            detailDialog.show();
            return true;
        } else {
            // False lets the WebView handle a URL that no external app accepted.
            return openExternalIntent(url);
        }
    }

    /**
     * Activates the tab at position. It moves the context-menu listener to the new WebView and
     * gives it the current network state, then rebuilds the content area and toolbar and resumes
     * its timers. A negative position only refreshes the current tab. If setActiveWindow refuses,
     * nothing changes.
     */
    final void switchToTab(int position) {
        WebWindow activeTab = tabManager.getActiveWindow();
        if (position >= 0) {
            if (activeTab != null) {
                activeTab.getWebView().setOnCreateContextMenuListener(null);
            }
            if (!tabManager.setActiveWindow(position)) {
                return;
            }
            activeTab = tabManager.getActiveWindow();
            activeTab.selected = true;
            WebView webView = activeTab.getWebView();
            webView.setNetworkAvailable(networkAvailable);
            webView.setOnCreateContextMenuListener(this);
        }
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        if (progress != null) {
            progress.setVisibility(activeTab.isLoading() ? View.VISIBLE : View.INVISIBLE);
        }
        showCurrentTab();
        updateToolbarButtons();
        WebView activeWebView = tabManager.getActiveWebView();
        if (activeWebView != null) {
            activeWebView.resumeTimers();
            activeWebView.onResume();
        }
    }

    /**
     * Runs SubscribeAuthTask unless the authentication layout is already shown. count shows that
     * layout first, and createNew also closes all tabs. synchronized serialises calls on this
     * activity, so two calls cannot both pass the layout check at once.
     */
    final synchronized void startSubscription(String subscriberId, String userId, boolean count,
                                              boolean createNew) {
        if (findViewById(R.id.layout_auth) == null) {
            if (count) {
                showAuthScreen(createNew);
            }
            SubscribeAuthTask task = new SubscribeAuthTask(this, subscriberId, userId, 0);
            task.execute();
        }
    }

    /**
     * Enters full-screen. A second request while one is showing is refused by reporting it hidden
     * at once. Otherwise the location bar and content are hidden and view goes into the custom
     * frame, brought to the front.
     */
    final void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        PageLoadManager.getInstance().markNavigating();
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        findViewById(R.id.locationbar).setVisibility(View.GONE);
        findViewById(R.id.content).setVisibility(View.GONE);
        customView = view;
        customViewCallback = callback;
        view.setVisibility(View.VISIBLE);
        updateRegAdminBanner();
        updateDeviceAdminWarning();
        FrameLayout frame = (FrameLayout) findViewById(R.id.custom);
        frame.addView(customView);
        frame.setVisibility(View.VISIBLE);
        frame.bringToFront();
    }

    /**
     * Large screens only. Gives the active window its tab layout, adds it to the tab bar with an
     * untitled label and the default favicon, and wires its close button.
     */
    public final void showTabView() {
		if (DeviceUtils.isLargeScreen(getApplicationContext())) {
            WebWindow window = tabManager.getActiveWindow();
            if (window == null) {
                return;
            }
            window.useTabLayout(this);
            tabBar.addTab(window.getView());
            if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                TextView title = (TextView) findViewInCurrentWindow(R.id.text_title);
                title.setText(R.string.windows_untitled);
            }
            showDefaultFavicon();
            View close = findViewInCurrentWindow(R.id.image_close);
            close.setOnClickListener(new ActionClickListener(this, 0));
		}
	}

    /**
     * Continues each setup or feature flow when a launched screen returns. Guide, admin and
     * privacy cases decide whether the activity finishes or the next step starts.
     */
    @Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_BOOKMARK:
                if ((Activity.RESULT_OK == resultCode) && (intent != null)) {
                    Uri uri = intent.getData();
                    // Only URIs with a scheme accepted by hasSafeScheme are opened. The "new"
                    // extra decides between a new tab and the current one.
                    if ((null != uri) && FamilySmile.hasSafeScheme(uri.toString())) {
                        boolean isNewWindow = intent.getBooleanExtra("new", false);
                        String url = uri.toString();
                        if (isNewWindow) {
                            openNewTab(url);
                            showTabView();
                        } else {
                            loadUrl(url, true, false);
                        }
                    }
                }
            break;
            case REQUEST_CODE_PREFERENCE:
                FamilySmile.applyOrientation(this);
            break;
            case REQUEST_ACTIVATE_DEVICE_ADMIN:
                deviceAdminRequested = false;
                // Bookmarks are reset whatever the result. Declining device admin finishes the
                // activity.
                BookmarkDao.resetEntries(this.getContentResolver());
                if (Activity.RESULT_OK == resultCode) {
                    if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                        this.actionBar.show();
                    }
                    // Popular-app selection comes first when its list is not empty, and
                    // routeStartup runs after it returns. Otherwise startup continues here.
                    if (hasPopularApps()) {
                        popularAppRequested = true;
                        Intent popularAppIntent = new Intent(this, PopularAppListActivity.class);
                        popularAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        popularAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        this.startActivityForResult(popularAppIntent, REQUEST_CODE_POPULARAPP);
                    } else {
                        routeStartup();
                    }
                } else {
                    super.finish();
                }
            break;
            case REQUEST_CODE_PRIVACY_POLICY:
                privacyPolicyRequested = false;
                // The policy screen is reopened until it returns OK. OK then leads to phone
                // permission, notification permission and authentication selection, in that order.
                // Result code 99 finishes the activity.
                if (Activity.RESULT_CANCELED == resultCode) {
                    this.showPrivacyPolicy();
                } else if (Activity.RESULT_OK == resultCode) {
                    if (!hasPhonePermission()) {
                        requestPhonePermission();
                    } else if (!DeviceUtils.hasNotificationPermission(this)) {
                        requestNotificationPermission();
                    } else {
                        if (DeviceUtils.isLargeScreen(this.getApplicationContext())) {
                            this.actionBar.hide();
                        }
                        Intent authIntent = new Intent(this, SelectAuthenticationActivity.class);
                        authIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        authIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        this.startActivityForResult(authIntent, REQUEST_SELECT_AUTHTYPE);
                    }
                } else if (99 == resultCode) {
                    super.finish();
                }
            break;
            case REQUEST_FILE_CHOOSER:
                // A null value tells the WebView the pick was cancelled. The callback is cleared
                // so it is answered only once.
                if (null == filePathCallback) {
                    return;
                } else {
                    Uri result = null;
                    if (null != intent && Activity.RESULT_OK == resultCode) {
                        result = intent.getData();
                    }
                    filePathCallback.onReceiveValue(result == null ? null : new Uri[] { result });
                    filePathCallback = null;
                }
            break;
            // Data-saver guide: any result other than OK finishes. Otherwise the alarm guide
            // follows if exact alarms are not allowed.
            case 7:
                if (Activity.RESULT_OK != resultCode) {
                    super.finish();
                } else if (!DeviceUtils.canScheduleAlarms(getApplicationContext())) {
                    showAlarmGuide();
                }
            break;
            case REQUEST_SELECT_AUTHTYPE:
                if ((Activity.RESULT_OK == resultCode) && (intent != null)) {
					final Bundle bundleExtras = intent.getExtras();
                    final String authtype = bundleExtras.getString("authtype");
                    // Phone-based authentication with a terminal id starts subscription over a
                    // blank tab. Any other type loads the id-retrieval page unfiltered, with a
                    // referer.
                    if ((authtype != null) && authtype.equals("tel")) {
                        String subscriberId = bundleExtras.getString("termid");
                        if (subscriberId != null) {
                            clearToNewTab();
                            this.startSubscription(subscriberId, null, true, false);
                        }
                    } else {
                        if (DeviceUtils.isLargeScreen(this.getApplicationContext())) {
                            this.actionBar.hide();
                        }
                        this.clearToNewTab();
                        this.loadUrl("https://sp.service.example/term_id_get.php?carrier=1",
                                false, true);
                    }
                }
            break;
            case REQUEST_ACCEPT_LOCATION: {
                final String acceptLocation;
                // The consent answer is saved as "1" or "0", then SubscribeAuthTask resumes with
                // the stored URL and status.
                if (Activity.RESULT_OK == resultCode) {
                    acceptLocation = "1";
                } else {
                    acceptLocation = "0";
                }
                SharedPreferences prefs = DeviceUtils.getNamedPrefs(this.getApplicationContext(),
                        "SHARED_PREFS_ACCEPT_LOCATION");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("acceptlocation", acceptLocation);
                editor.commit();
                int result = locationRequest.contractStatus;
                new SubscribeAuthTask(this, pendingUrl, locationRequest, 1).execute();
            }
            break;
            case REQUEST_CODE_POPULARAPP: {
                // The popular-app preferences are cleared, so hasPopularApps turns false and the
                // screen is not offered again. Startup then continues.
                popularAppRequested = false;
                final SharedPreferences prefs = DeviceUtils.getNamedPrefs(getApplicationContext(),
                        "SHARED_PREFS_POPULAR_APP_SETTINGS");
                final SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.commit();
                routeStartup();
            }
            break;
            case REQUEST_CODE_OPEN_DOCUMENT:
                if (Activity.RESULT_OK == resultCode && intent != null) {
                    final Uri pickUri = intent.getData();
                    if (pickUri == null) {
                        Toast.makeText(this, getString(R.string.downloads_err_no_app),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    ContentResolver resolver = this.getContentResolver();
                    String pickType = null;
                    String[] projection = new String[1];
                    projection[0] = DocumentsContract.Document.COLUMN_MIME_TYPE;
                    Cursor typeCursor = resolver.query(pickUri, projection, null, null, null);
                    if (typeCursor != null) {
                        if (typeCursor.moveToFirst()) {
                            int columnIndex = typeCursor.getColumnIndex(projection[0]);
                            pickType = typeCursor.getString(columnIndex);
                        }
                        typeCursor.close();
                    }
                    final String finalType;
                    if (pickType == null || pickType.length() == 0) {
                        finalType = "*/*";
                    } else {
                        finalType = pickType;
                    }
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(pickUri, finalType);
                    // NEW_TASK and a read grant let the viewer app open the picked content URI.
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        this.startActivity(viewIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, getString(R.string.downloads_err_no_app),
                                Toast.LENGTH_LONG).show();
                    }
                }
            break;
            case REQUEST_CODE_CREATE_DOCUMENT:
                if ((Activity.RESULT_OK == resultCode) && intent != null && pendingDownload != null) {
                    Uri downloadUri = intent.getData();
                    if (downloadUri == null) {
                        return;
                    }
                    ContentResolver resolver = this.getContentResolver();
                    // Only the read and write grant bits from the result are kept for
                    // takePersistableUriPermission, so the target stays accessible to the download
                    // service.
                    int newFlags = intent.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    resolver.takePersistableUriPermission(downloadUri, newFlags);
                    String title = null;
                    // The chosen file name is read for the service. A query failure aborts with a
                    // toast, and the cursor is closed in finally either way.
                    Cursor titleCursor = null;
                    try {
                        String[] projection = new String[1];
                        projection[0] = OpenableColumns.DISPLAY_NAME;
                        titleCursor = resolver.query(downloadUri, projection, null, null, null);

                        if (null != titleCursor && titleCursor.moveToFirst()) {
                            int columnIndex = titleCursor.getColumnIndex(projection[0]);
                            title = titleCursor.getString(columnIndex);
                        }
                    } catch (final Throwable ex) {
                        Toast.makeText(this, getString(R.string.downloads_err_misc),
                                Toast.LENGTH_LONG).show();
                        return;
                    } finally {
                        if (null != titleCursor) {
                            titleCursor.close();
                        }
                    }

                    // Same extras as the legacy path, with the target uri and title in place of a
                    // directory.
                    Intent serviceIntent = new Intent(getApplicationContext(), DownloadsServiceV11.class);
                    serviceIntent.putExtra("action", "start");
                    serviceIntent.putExtra("uri", downloadUri.toString());
                    serviceIntent.putExtra("title", title);
                    serviceIntent.putExtra("url", pendingDownload.url);
                    if (null != pendingDownload.contentDisposition) {
                        serviceIntent.putExtra("content_disposition", pendingDownload.contentDisposition);
                    }
                    if (null != pendingDownload.mimeType) {
                        serviceIntent.putExtra("mime_type", pendingDownload.mimeType);
                    }
                    serviceIntent.putExtra("content_length", pendingDownload.contentLength);
                    serviceIntent.putExtra("user_agent", pendingDownload.userAgent);
                    String cookies = CookieManager.getInstance().getCookie(pendingDownload.url);
                    serviceIntent.putExtra("cookies", cookies);
                    if (startService(serviceIntent) != null) {
                        Toast.makeText(this, getString(R.string.downloads_pending),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            break;
            case REQUEST_CODE_ACCESSIBILITY_GUIDE:
                // Accessibility guide: any result other than OK finishes. Otherwise the data-saver
                // guide or the alarm guide follows as needed.
                if (Activity.RESULT_OK != resultCode) {
                    super.finish();
                } else {
                    if (DeviceUtils.isDataSaverActive(getApplicationContext())) {
                        showDataSaverGuide();
                    } else {
                        if (!DeviceUtils.canScheduleAlarms(getApplicationContext())) {
                            showAlarmGuide();
                        }
                    }
                }
            break;
            // Alarm guide, the last one in the chain: only a result other than OK has an effect,
            // and it finishes the activity.
            case 14:
                if (Activity.RESULT_OK != resultCode) {
                    super.finish();
                }
            break;
            default:
                break;
        }
    }

    /**
     * Back handling, in this order: leave the window list, close a full-screen view, step back
     * past block pages, return to a parent window, and finally leave the browser.
     */
    @Override
    public final void onBackPressed() {
        WebWindow window;
        WebWindow parentWindow;
        int backItemsCount;
        int windowIndex;
        int parentIndex;
        if (startPageShown) {
            showCurrentTab();
        } else if (customView != null) {
            window = tabManager.getActiveWindow();
            if (window != null) {
                window.hideCustomView();
            }
        } else {
            window = tabManager.getActiveWindow();
            if (window == null) {
                super.onBackPressed();
            } else {
                windowIndex = tabManager.indexOf(window);
                WebView browser = window.getWebView();
                if (browser == null) {
                    super.onBackPressed();
                    return;
                }
                backItemsCount = countBackHistory(browser);
                // A negative count means a page other than the block page lies behind.
                if (backItemsCount < 0) {
                    navigateHistory(browser, backItemsCount);
                } else {
                    parentWindow = window.getParentWindow();
                    // A child window is closed only after switching to its parent, so the removed
                    // window is no longer active. On large screens the tab bar entries change
                    // first.
                    if (parentWindow != null) {
                        parentIndex = tabManager.indexOf(parentWindow);
                        switchToTab(parentIndex);
                        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                            tabBar.removeTab(windowIndex);
                            tabBar.selectTab(parentIndex);
                            updateBackForwardButtons();
                        }
                        tabManager.removeWindow(windowIndex);
                    } else {
                        // A close-on-back tab is discarded before leaving, but only while other
                        // tabs remain. The content area is emptied first.
                        if (window.closesOnBack()) {
                            if (1 < tabManager.size()) {
                                showInContentArea(null);
                                if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                                    tabBar.removeTab(windowIndex);
                                    tabBar.selectTab(Math.max(0, windowIndex - 1));
                                }
                                tabManager.removeWindow(windowIndex);
                            }
                        }
                        try {
                            ((FamilySmile) getApplication()).setUserLeaving(true);
                        } catch (IllegalStateException e) {
                        }
                        // With authentication pending, the user goes back to the selection screen
                        // and URL mode is set to 0. Otherwise the task moves to the back and the
                        // activity is not finished.
                        if (AccountStore.getInstance().isAuthRequired()) {
                            UrlStore.getInstance().setMode(0);
                            Intent intent = new Intent(this, SelectAuthenticationActivity.class);
                            startActivityForResult(intent, REQUEST_SELECT_AUTHTYPE);
                        } else {
                            this.moveTaskToBack(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles rotation and other configuration changes without recreating the activity.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An open HTTP auth dialog is rebuilt with the typed name and password, so the input
        // survives the new layout.
        if (httpAuthDialog != null) {
            final String username = ((EditText) httpAuthDialog.findViewById(
                    R.id.edit_username)).getText().toString();
            final String password = ((EditText) httpAuthDialog.findViewById(
                    R.id.edit_password)).getText().toString();
            httpAuthDialog.dismiss();
            showHttpAuthDialog(httpAuthHandler, httpAuthHost, httpAuthRealm, username, password);
        }
        boolean isLandscape = DeviceUtils.isLandscape(getApplicationContext());
        if (wideLayout != isLandscape) {
            wideLayout = isLandscape;
            FamilySmile.applyOrientation(this);
        }
    }

    /**
     * Builds the UI for the screen size and connects receivers and settings. It then walks the
     * setup gates before opening tabs, seeds bookmarks once and starts the download service and
     * monitoring.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        int layoutId;
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The large-screen cache is reset so the check is worked out again for this instance.
        DeviceUtils.largeScreenCache = null;

        // The tab layout and large theme are used only on a large screen in multi-window mode on
        // API 24+.
        if (DeviceUtils.isLargeScreen(getApplicationContext())
                && DeviceUtils.isApi24OrLater() && isInMultiWindowMode()) {
            setTheme(R.style.BrowserThemeLarge);
            layoutId = R.layout.main_tab;
        } else {
            setTheme(R.style.BrowserTheme);
            layoutId = R.layout.main;
        }
        setContentView(layoutId);

        wideLayout = DeviceUtils.isLandscape(getApplicationContext());
        tabManager = new WindowTabs(this);
        mMessageHandler = new AnchorMessageHandler(this);

        if (!DeviceUtils.isLargeScreen(getApplicationContext())) {
            final View locationView = findViewById(R.id.locationbar);
            locationView.setOnTouchListener(new UrlBarTouchListener(this));
            registerForContextMenu(locationView);

            final ImageButton overflowButton = (ImageButton) findViewById(R.id.action_button_overflow);
            overflowButton.setOnClickListener(new MainMenuButtonListener(this, 0));

            final ImageButton windowListButton = (ImageButton) findViewById(R.id.action_button_windowlist);
            windowListButton.setOnClickListener(new PageButtonClickListener(0, this));

            SearchView searchView = (SearchView) findViewById(R.id.searchView);

            // SearchView internals are looked up by their framework ids. The search button is
            // hidden, the magnifier is replaced by the app icon with app dimensions, and the text
            // field is styled like text_url.
            int searchButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
            ImageView searchButtonIcon = (ImageView) searchView.findViewById(searchButtonId);
            searchButtonIcon.setVisibility(View.GONE);

            int searchIconId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView imageView = (ImageView) searchView.findViewById(searchIconId);
            imageView.setImageResource(R.drawable.icon);

            LinearLayout.LayoutParams imageViewParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            final android.content.res.Resources resources = getResources();
            int marginlef=(int) resources.getDimension(R.dimen.icon_image_marginLeft);
            int margintop=(int) resources.getDimension(R.dimen.icon_image_marginTop);
            int marginrig=(int) resources.getDimension(R.dimen.icon_image_marginRight);
            int marginbot=(int) resources.getDimension(R.dimen.icon_image_marginBottom);
            imageViewParams.setMargins(marginlef, margintop, marginrig, marginbot);
            imageViewParams.height = (int) resources.getDimension(R.dimen.icon_image_height);
            imageViewParams.width = (int) resources.getDimension(R.dimen.icon_image_width);

            int editTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            EditText editText = (EditText) searchView.findViewById(editTextId);
            editText.setHint(R.string.location_hint);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) findViewById(R.id.text_url)).getTextSize());
            editText.setTextColor(getResources().getColor(R.color.black));

            searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this));
            searchView.setOnQueryTextListener(new SearchQueryListener(this));
        } else {
            EditText urlText = (EditText) findViewById(R.id.text_url);
            urlText.setOnKeyListener(new UrlKeyListener(this, urlText));
            urlText.setOnFocusChangeListener(new HideKeyboardFocusListener(this, urlText));

            actionBar = getActionBar();
            tabBar = new TabBar(this, actionBar);
            if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
                btnBack.setImageResource(R.drawable.ic_menu_prev);
                btnBack.setOnClickListener(new ActionClickListener(this, 1));
                ImageView btnForward = (ImageView) findViewById(R.id.btn_forward);
                btnForward.setImageResource(R.drawable.ic_menu_forward);
                btnForward.setOnClickListener(new WebViewClickListener(this, 0));
                ImageView btnRefresh = (ImageView) findViewById(R.id.btn_refresh);
                btnRefresh.setImageResource(R.drawable.ic_menu_refresh);
                btnRefresh.setOnClickListener(new MainMenuButtonListener(this, 1));
                ImageView btnStop = (ImageView) findViewById(R.id.btn_stop);
                btnStop.setImageResource(R.drawable.ic_menu_stop);
                btnStop.setOnClickListener(new PageButtonClickListener(1, this));

                ImageView btnBookmark = (ImageView) findViewById(R.id.btn_bookmark);
                btnBookmark.setImageResource(R.drawable.ic_menu_bookmarks);
                btnBookmark.setOnClickListener(new NavigationClickListener(this, 1));
            }
        }
        // Connectivity is read before any tab loads. connectivityReceiver stays registered until
        // onDestroy; networkReceiver only while the activity is resumed. On API 33+ the receiver
        // is registered as not exported.
        updateNetworkState();
        networkReceiver = new NetworkChangeReceiver(this);
        PageLoadManager.getOrCreate(this);
        connectivityReceiver = new NetworkChangeReceiver(this);
        if (DeviceUtils.isApi33OrLater()) {
            registerReceiver(connectivityReceiver, connectivityReceiver.filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectivityReceiver, connectivityReceiver.filter);
        }
        AppSettings settings = AppSettings.getInstance();
        settings.addListener(this);
        // notifyListeners calls onResult right away, setting autoResetOnClose before the restore
        // decision below.
        settings.notifyListeners();
        // A private profile shows only the notice. Setup, bookmark seeding and monitoring are all
        // skipped.
        if (DeviceUtils.isPrivateProfile(this)) {
            showPrivateSpaceDialog();
            return;
        }
        SharedPreferences permissionPrefs = DeviceUtils.getNamedPrefs(
                ((FamilySmile) this.getApplication()).getApplicationContext(),
                "SHARED_PREFS_PERMISSION");
        boolean accepted = permissionPrefs.getBoolean("permFlg", false);
        // Setup gates, in order: privacy policy, phone permission, notification permission,
        // authentication, device admin. Each one opens a blank tab or the needed screen and stops
        // here; the later steps continue from the result callbacks.
        if (!accepted) {
            openBlankTab();
            showPrivacyPolicy();
            showTabView();
        } else if (!hasPhonePermission()) {
            if (!permissionRequestPending) {
                openBlankTab();
                requestPhonePermission();
            }
            showTabView();
        } else if (((FamilySmile) this.getApplication()).requiresNotificationPermission()
                && !DeviceUtils.hasNotificationPermission(this)) {
            if (!permissionRequestPending) {
                openBlankTab();
                requestNotificationPermission();
            }
            showTabView();
        } else if (AccountStore.getInstance().isAuthRequired()) {
            Intent intent = new Intent(this, SelectAuthenticationActivity.class);
            startActivityForResult(intent, REQUEST_SELECT_AUTHTYPE);
            showTabView();
        } else if (!isDeviceAdminActive()) {
            requestDeviceAdmin();
            showTabView();
        } else {
            int pageMode;
            // Tab state is restored only below API 24 with auto reset off, matching
            // onSaveInstanceState. Otherwise a blank tab is opened and the launch intent or the
            // homepage is loaded.
            if (savedInstanceState != null && !autoResetOnClose) {
                if (!DeviceUtils.isApi24OrLater()) {
                    if (tabManager.restoreState(savedInstanceState)) {
                        switchToTab(tabManager.getActiveIndex());
                        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                            tabBar.selectTab(tabManager.getActiveIndex());
                        }
                        pageMode = 0;
                    } else {
                        openBlankTab();
                        switchToTab(0);
                        pageMode = 1;
                    }
                } else {
                    openBlankTab();
                    switchToTab(0);
                    if (!handleIntent(getIntent())) {
                        loadUrl(AppSettings.getInstance().getHomepage(), true, false);
                    }
                    pageMode = 1;
                }
            } else {
                if (!DeviceUtils.isAccessibilityServiceDisabled(getApplicationContext(), getPackageName())) {
                    DeviceUtils.isDataSaverActive(getApplicationContext());
                }
                openBlankTab();
                switchToTab(0);
                if (!handleIntent(getIntent())) {
                    loadUrl(AppSettings.getInstance().getHomepage(), true, false);
                }
                pageMode = 1;
            }
            // At most one guide is started here; the others are chained from onActivityResult.
            if (DeviceUtils.isAccessibilityServiceDisabled(getApplicationContext(), getPackageName())) {
                showAccessibilityGuide();
            } else if (DeviceUtils.isDataSaverActive(getApplicationContext())) {
                showDataSaverGuide();
            } else if (!DeviceUtils.canScheduleAlarms(getApplicationContext())) {
                showAlarmGuide();
            }
            // Restored tabs already have their tab views; only newly opened ones are added to the
            // tab bar.
            if (pageMode != 0) {
                showTabView();
            }
        }
        if (DeviceUtils.isLargeScreen(getApplicationContext())) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        // The download service is asked to restore its state each time the activity is created.
        Intent intent = new Intent(getApplicationContext(), DownloadsServiceV11.class);
        intent.putExtra("action", "restore");
        startService(intent);
        SharedPreferences prefs = DeviceUtils.getDefaultPrefs(
                ((FamilySmile) this.getApplication()).getApplicationContext());
        // The three default bookmarks are added once, guarded by the convert_bookmarks flag.
        if (false == prefs.getBoolean("convert_bookmarks", false)) {
            BookmarkDao.addBookmark(this.getContentResolver(),
                    1,
                    0, getString(R.string.au_portal_site_title), "https://portal.example/");
            BookmarkDao.addBookmark(this.getContentResolver(),
                    1,
                    0, getString(R.string.au_support_site_title), "https://support.example/");
            BookmarkDao.addBookmark(this.getContentResolver(),
                    1,
                    0, getString(R.string.google_site_title), "https://www.google.co.jp/");
            SharedPreferences.Editor editor = DeviceUtils.getDefaultPrefs(((FamilySmile)
                    this.getApplication()).getApplicationContext()).edit();
            editor.putBoolean("convert_bookmarks", true);
            editor.commit();
        }
        updateRegAdminBanner();
        updateDeviceAdminWarning();
        TextView regAdminText = (TextView) findViewById(R.id.text_reg_admin);
        regAdminText.setOnClickListener(new ActionClickListener(this, 2));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        // Authentication monitoring is started only while this flag is unset, and then the flag is
        // stored. A failed start is only logged.
        boolean isFirst = pref.getBoolean("first_get_all_rule_after_reboot", false);
        if (!isFirst) {
            if (!AuthServiceController.getInstance(this).startMonitoring()) {
                Log.w(NS_FAMILYSMILE_MAINACTIVITY, "Unable to start authentication.");
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).edit();
            editor.putBoolean("first_get_all_rule_after_reboot", true);
            editor.commit();
        }
        findViewById(R.id.text_device_admin).setOnClickListener(new WebViewClickListener(this, 1));
    }

    /**
     * Builds the context menu for the location bar or for a long-pressed item in a page.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu is shown until registration is done and the device admin is active.
        if (AccountStore.getInstance().isAuthRequired() || !isDeviceAdminActive()) {
            return;
        }
        MenuInflater inflater = getMenuInflater();
        // The location bar is a LinearLayout. It gets copy and share items, on small screens only.
        if (view instanceof LinearLayout) {
            if (!DeviceUtils.isLargeScreen(getApplicationContext())) {
                inflater.inflate(R.menu.location_context, menu);
                menu.findItem(R.id.location_menu_share).setVisible(
                        FamilySmile.hasShareHandler(getApplicationContext()));
            }
            return;
        }
        if (!(view instanceof WebView)) {
            return;
        }
        WebView.HitTestResult result = ((WebView) view).getHitTestResult();
        // Text fields and unknown hits get no menu here.
        if (result == null || WebView.HitTestResult.EDIT_TEXT_TYPE == result.getType()
                || result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
            return;
        }
        // Large screens in multi-window mode or portrait use the tab menu. Small screens in
        // landscape use the phone menu. Everything else uses the default menu.
        if (DeviceUtils.isLargeScreen(getApplicationContext()) && DeviceUtils.isApi24OrLater() && isInMultiWindowMode()
                || DeviceUtils.isLargeScreen(getApplicationContext()) && !DeviceUtils.isLandscape(this)) {
            inflater.inflate(R.menu.main_context_tab, menu);
        } else {
            inflater.inflate(!DeviceUtils.isLargeScreen(getApplicationContext()) && DeviceUtils.isLandscape(this)
                    ? R.menu.main_context_phone : R.menu.main_context, menu);
        }
        menu.setHeaderTitle(result.getExtra());
        switch (result.getType()) {
            case WebView.HitTestResult.PHONE_TYPE: {
                menu.setGroupVisible(R.id.menugroup_phone, true);
                Intent dialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + result.getExtra()));
                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                int sdk = Build.VERSION.SDK_INT;
                // From API 28 the dial and contact intents also get NEW_TASK.
                if (Build.VERSION_CODES.P <= sdk) {
                    dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                menu.findItem(R.id.menu_phone_dial).setIntent(dialIntent);
                Intent addIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                addIntent.putExtra(ContactsContract.Intents.Insert.PHONE, Uri.decode(result.getExtra()));
                addIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                addIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                if (Build.VERSION_CODES.P <= sdk) {
                    addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                menu.findItem(R.id.menu_phone_add).setIntent(addIntent);
                menu.findItem(R.id.menu_phone_copy).setOnMenuItemClickListener(
                        new ContextMenuItemListener(this, result, 1));
                break;
            }
            case WebView.HitTestResult.EMAIL_TYPE: {
                menu.setGroupVisible(R.id.menugroup_mail, true);
                Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + result.getExtra()));
                mailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
                    mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                menu.findItem(R.id.menu_mail_send).setIntent(mailIntent);
                menu.findItem(R.id.menu_mail_copy).setOnMenuItemClickListener(
                        new CopyUrlMenuItemListener(this, result));
                break;
            }
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                menu.setGroupVisible(R.id.menugroup_anchor, true);
                MenuItem item;
                boolean visible;
                // Large screens offer "open in new tab" while there is room. Small screens hide
                // "open new" when the list is full and show share when a handler exists.
                if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                    item = menu.findItem(R.id.menu_anchor_open_new_tab);
                    visible = !tabManager.isFull();
                } else {
                    menu.findItem(R.id.menu_anchor_open_new).setVisible(!tabManager.isFull());
                    item = menu.findItem(R.id.menu_anchor_share);
                    visible = FamilySmile.hasShareHandler(getApplicationContext());
                }
                item.setVisible(visible);
                // Plain link anchors stop here. Image anchors fall through and also get the image
                // items.
                if (WebView.HitTestResult.SRC_ANCHOR_TYPE == result.getType()) {
                    break;
                }
            }
            // image anchors also get the image items
            case WebView.HitTestResult.IMAGE_TYPE:
                menu.setGroupVisible(R.id.menugroup_image, true);
                menu.findItem(R.id.menu_image_save).setOnMenuItemClickListener(
                        new SaveImageMenuItemListener(this, result));
                menu.findItem(R.id.menu_image_view).setOnMenuItemClickListener(
                        new ContextMenuItemListener(this, result, 0));
                break;
            default:
                break;
        }
    }

    /**
     * Releases what onCreate set up: the settings listener, connectivityReceiver, the page-load
     * manager (an IllegalStateException is ignored) and the tabs. It also resets the large-screen
     * cache.
     */
    @Override
    protected final void onDestroy() {
        super.onDestroy();
        if (blockedDialog != null && blockedDialog.isShowing()) {
            blockedDialog.cancel();
        }
        AppSettings.getInstance().removeListener(this);
        unregisterReceiver(connectivityReceiver);
        try {
            PageLoadManager.getInstance().release();
        } catch (IllegalStateException e) {
        }
        tabManager.destroy();
        DeviceUtils.largeScreenCache = null;
    }

    /**
     * Handles intents that reach the running activity: notices, reset, subscription start,
     * new-window requests, and view or search intents.
     */
    @Override
    protected final void onNewIntent(Intent intent) {
        if (DeviceUtils.isPrivateProfile(this)) {
            showPrivateSpaceDialog();
            return;
        }
        // The unregister notice shows a dialog that cannot be cancelled and clears the
        // application's notified flag.
        if ("jp.jalnoren.familysmile.ACTION_NOTIFY_INITIALIZATION".equals(intent.getAction())) {
            unregisteredDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.subscribe_msg_title_unreg_succeeded)
                    .setMessage(R.string.subscribe_msg_unreg_succeeded)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(0, this))
                    .show();
            ((FamilySmile) getApplication()).setInitializationNotified(false);
            return;
        }
        if (!AccountStore.getInstance().isAuthRequired() && isDeviceAdminActive()) {
            int flags = intent.getFlags();
            // Intents replayed from the recents list are ignored.
            if ((Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY & flags) != 0) {
                return;
            }
            String action = intent.getAction();
            if ("jp.jalnoren.familysmile.RESET".equals(action)
                    && (flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
                new ResetDataTask(this).execute();
            } else if ("jp.jalnoren.familysmile.ISSUBSCRIBER".equals(action)) {
                String sequence = intent.getStringExtra("sequence");
                startSubscription(AccountStore.getInstance().getAccountId(), sequence, false, true);
            } else if ("jp.jalnoren.familysmile.NEW_WINDOW".equals(action)) {
                Uri data = intent.getData();
                String url;
                if (data == null) {
                    url = null;
                } else {
                    url = stripAppScheme(data.toString());
                }
                // A filter-status URL switches to a tab already showing that page, or does nothing
                // if the current tab shows it. Other URLs open a new unfiltered tab, or replace
                // the current page when the tab list is full.
                if (url != null) {
                    if (FamilySmile.isFilterStatusPage(url)) {
                        String currentUrl = tabManager.getActiveWebView().getUrl();
                        if (FamilySmile.isFilterStatusPage(currentUrl)) {
                            return;
                        }
                        for (int i = 0; i < tabManager.size(); i++) {
                            String tabUrl = tabManager.getWindow(i).getWebView().getUrl();
                            if (FamilySmile.isFilterStatusPage(tabUrl)) {
                                switchToTab(i);
                                if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                                    tabBar.selectTab(i);
                                    updateBackForwardButtons();
                                }
                                return;
                            }
                        }
                    }
                    if (!tabManager.isFull()) {
                        openTab(url, false, false);
                        showTabView();
                    } else {
                        loadUrl(url, false, false);
                    }
                }
            } else if (!Intent.ACTION_MAIN.equals(action)) {
                ((SearchManager) getSystemService(SEARCH_SERVICE)).stopSearch();
                if (handleIntent(intent)) {
                    homeReloadPending = false;
                }
            }
        }
    }

    /**
     * Continues setup after permission prompts: code 1 for phone, code 2 for storage, code 3 for
     * notifications.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            permissionRequestPending = false;
            // An empty result means the request was interrupted, so it is asked again.
            if (grantResults == null || grantResults.length == 0) {
                requestPhonePermission();
                return;
            }
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                permissionDialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.permissions_denied_dialog_title)
                        .setMessage(R.string.permissions_denied_dialog_message)
                        .setPositiveButton(android.R.string.ok, new PhonePermissionDeniedListener(1, this))
                        .show();
                return;
            }
            // With phone access granted, setup continues as in onCreate: notifications,
            // authentication, device admin, then the homepage and guides.
            if (((FamilySmile) getApplication()).requiresNotificationPermission()
                    && !DeviceUtils.hasNotificationPermission(this)) {
                requestNotificationPermission();
                return;
            }
            if (AccountStore.getInstance().isAuthRequired()) {
                if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                    actionBar.hide();
                }
                startActivityForResult(new Intent(this, SelectAuthenticationActivity.class), REQUEST_SELECT_AUTHTYPE);
                return;
            }
            if (!isDeviceAdminActive()) {
                requestDeviceAdmin();
                return;
            }
            if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                actionBar.show();
            }
            loadUrl(AppSettings.getInstance().getHomepage(), true, true);
            if (DeviceUtils.isAccessibilityServiceDisabled(getApplicationContext(), getPackageName())) {
                showAccessibilityGuide();
                return;
            }
            if (DeviceUtils.isDataSaverActive(getApplicationContext())) {
                showDataSaverGuide();
                return;
            }
            // When alarms can be scheduled, setup is complete. Otherwise control leaves the
            // if-chain and reaches showAlarmGuide.
            if (DeviceUtils.canScheduleAlarms(getApplicationContext())) {
                return;
            }
        } else if (requestCode == 2) {
            // Storage result. Denial shows a dialog; a grant shows a confirmation whose listener
            // receives this activity. Nothing happens when pendingDownload is null.
            if (grantResults != null && grantResults.length != 0) {
                if (pendingDownload == null) {
                    return;
                }
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionDialog = new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.permissions_denied_dialog_title)
                            .setMessage(R.string.permissions_denied_dialog_message)
                            .setPositiveButton(android.R.string.ok, new NoOpDialogListener2())
                            .show();
                    return;
                }
                permissionDialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.permissions_allowed_dialog_title_storage)
                        .setMessage(R.string.permissions_allowed_dialog_message_storage)
                        .setPositiveButton(android.R.string.ok, new MainActivityDialogListener(this, 0))
                        .show();
            }
            return;
        } else if (requestCode == 3) {
            permissionRequestPending = false;
            if (grantResults == null || grantResults.length == 0) {
                requestNotificationPermission();
                return;
            }
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                permissionDialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.permissions_denied_dialog_title)
                        .setMessage(R.string.permissions_denied_dialog_message)
                        .setPositiveButton(android.R.string.ok, new MainMenuClickListener(0, this))
                        .show();
                return;
            }
            if (AccountStore.getInstance().isAuthRequired()) {
                if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                    actionBar.hide();
                }
                startActivityForResult(new Intent(this, SelectAuthenticationActivity.class), REQUEST_SELECT_AUTHTYPE);
                return;
            }
            if (!isDeviceAdminActive()) {
                requestDeviceAdmin();
                return;
            }
            if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                actionBar.show();
            }
            loadUrl(AppSettings.getInstance().getHomepage(), true, true);
            if (DeviceUtils.isAccessibilityServiceDisabled(getApplicationContext(), getPackageName())) {
                showAccessibilityGuide();
                return;
            }
            if (DeviceUtils.isDataSaverActive(getApplicationContext())) {
                showDataSaverGuide();
                return;
            }
            if (DeviceUtils.canScheduleAlarms(getApplicationContext())) {
                return;
            }
        } else {
            return;
        }
        // Reached only for codes 1 and 3, when exact alarms are not allowed.
        showAlarmGuide();
    }

    /**
     * When the activity returns from the background, it re-checks each setup gate. It also
     * restores tab content the application cleared, then reports the return and checks the block
     * window.
     */
    @Override
    protected final void onRestart() {
        super.onRestart();
        if (isFinishing()) {
            return;
        }
        FamilySmile app = (FamilySmile) getApplication();
        app.setCurrentActivity(this);
        if (app.isExiting()) {
            return;
        }
        if (unregisteredDialog != null && unregisteredDialog.isShowing()) {
            return;
        }
        if (DeviceUtils.isPrivateProfile(this)) {
            showPrivateSpaceDialog();
            return;
        }
        // Until the policy is accepted it is shown again, unless it is already open.
        if (!DeviceUtils.getNamedPrefs(app.getApplicationContext(), "SHARED_PREFS_PERMISSION")
                .getBoolean("permFlg", false)) {
            if (!privacyPolicyRequested) {
                showPrivacyPolicy();
                return;
            }
        } else {
            // With registration pending and no phone permission, nothing more is done here; the
            // permission flow decides.
            if (AccountStore.getInstance().isAuthRequired() && !hasPhonePermission()) {
                return;
            }
            if (app.requiresNotificationPermission() && !DeviceUtils.hasNotificationPermission(this)) {
                requestNotificationPermission();
            } else if (AccountStore.getInstance().isAuthRequired()) {
                if (app.needsAuthSelection()) {
                    Intent intent = new Intent(this, SelectAuthenticationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, REQUEST_SELECT_AUTHTYPE);
                } else if (UrlStore.getInstance().getMode() == 2 && findViewById(R.id.layout_auth) != null) {
                    openStartPage("https://sp.service.example/term_id_get.php?carrier=1", false);
                }
            } else if (!isDeviceAdminActive()) {
                if (!deviceAdminRequested) {
                    requestDeviceAdmin();
                    return;
                }
            } else {
                // Guides are offered again only when the popular-app screen is not pending and no
                // popular-app entries remain.
                if (!popularAppRequested && !hasPopularApps()
                        && DeviceUtils.isAccessibilityServiceDisabled(getApplicationContext(), getPackageName())) {
                    showAccessibilityGuide();
                    return;
                }
                if (!popularAppRequested && !hasPopularApps()
                        && DeviceUtils.isDataSaverActive(getApplicationContext())) {
                    showDataSaverGuide();
                    return;
                }
                if (!popularAppRequested && !hasPopularApps()
                        && !DeviceUtils.canScheduleAlarms(getApplicationContext())) {
                    showAlarmGuide();
                    return;
                }
                if (!popularAppRequested) {
                    hasPopularApps();
                }
                // If the application cleared the content and the area is now empty, the active tab
                // is drawn again.
                if (app.isContentCleared()
                        && ((FrameLayout) findViewById(R.id.content)).getChildCount() == 0) {
                    switchToTab(tabManager.getActiveIndex());
                }
            }
        }
        // Reached unless an earlier branch returned.
        app.onReturnToForeground();
        redirectIfBlocked(tabManager.getActiveWebView());
    }

    /**
     * Restarts cookie sync below API 29, re-reads connectivity and registers networkReceiver. On a
     * registered device with an active device admin it applies changed settings and runs a pending
     * homepage reload.
     */
    @Override
    protected final void onResume() {
        super.onResume();
        if (!DeviceUtils.isApi29OrLater()) {
            CookieSyncManager.getInstance().startSync();
        }
        updateNetworkState();
        if (DeviceUtils.isApi33OrLater()) {
            registerReceiver(networkReceiver, networkReceiver.filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(networkReceiver, networkReceiver.filter);
        }
        if (DeviceUtils.isPrivateProfile(this)) {
            return;
        }
        if (!AccountStore.getInstance().isAuthRequired() && isDeviceAdminActive()) {
            FamilySmile app = (FamilySmile) getApplication();
            // Changed settings are applied to every tab once, and then the flag is cleared.
            if (app.isSettingsChanged()) {
                for (int i = 0; i < tabManager.size(); i++) {
                    tabManager.getWindow(i).applySettings();
                }
                app.clearSettingsChanged();
            }
            // Read as (not locked and reload pending) or status tab closed. A closed status tab
            // therefore reloads the homepage even while locked. Both flags are reset afterwards.
            if (!PageLoadManager.getOrCreate(this).isLocked() && homeReloadPending || statusTabClosed) {
                loadUrl(AppSettings.getInstance().getHomepage(), true, true);
            }
            homeReloadPending = false;
            statusTabClosed = false;
            FamilySmile.applyOrientation(this);
        }
        PageLoadManager.getOrCreate(this).resumeMonitoring();
        updateRegAdminBanner();
        updateDeviceAdminWarning();
    }

    /**
     * Resumes the active tab's timers and marks this as the current activity. On a registered
     * device with an active device admin it checks the block window and starts
     * AppFilteringService.
     */
    @Override
    protected final void onStart() {
        super.onStart();
        WebView view = tabManager.getActiveWebView();
        if (view != null) {
            view.resumeTimers();
            view.onResume();
        }
        ((FamilySmile) getApplication()).setCurrentActivity(this);
        if (!AccountStore.getInstance().isAuthRequired() && isDeviceAdminActive()) {
            redirectIfBlocked(tabManager.getActiveWebView());
            Intent intent = new Intent(getApplicationContext(), AppFilteringService.class);
            intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
            startService(intent);
        }
    }

    /**
     * Tells the application the activity stopped, closes any full-screen view and pauses the
     * active tab's timers.
     */
    @Override
    protected final void onStop() {
        super.onStop();
        ((FamilySmile) getApplication()).onActivityStopped();
        if (customView != null) {
            WebWindow window = tabManager.getActiveWindow();
            if (window != null) {
                window.hideCustomView();
            }
        }
        WebView view = tabManager.getActiveWebView();
        if (view != null) {
            view.pauseTimers();
            view.onPause();
        }
        // Consumes the flag set by onUserLeaveHint.
        if (leavingApp) {
            leavingApp = false;
            PageLoadManager.getOrCreate(this);
            ((FamilySmile) getApplication()).setUserLeaving(false);
        }
    }

    /**
     * Opens url in a new filtered tab without a referer.
     */
    final void openNewTab(String url) {
        openTab(url, true, false);
    }

    final View getVideoLoadingView() {
        if (videoLoadingView == null) {
            videoLoadingView = LayoutInflater.from(this).inflate(
                    R.layout.video_loading, null);
        }
        return videoLoadingView;
    }

    final WindowTabs getTabManager() {
        return tabManager;
    }

    /**
     * Copy and share act on the active tab's URL and title right away. Link actions must first
     * fetch the href.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        WebWindow window = tabManager.getActiveWindow();
        switch (item.getItemId()) {
            case R.id.location_menu_copy:
                if (window != null) {
                    WebView browser = window.getWebView();
                    DeviceUtils.copyToClipboard(getApplicationContext(), browser.getUrl());
                }
                return true;
            case R.id.location_menu_share:
                if (window != null) {
                    WebView browser = window.getWebView();
                    FamilySmile.shareText(this, browser.getUrl(), browser.getTitle());
                }
                return true;
            case R.id.menu_anchor_bookmark:
            case R.id.menu_anchor_copy:
            case R.id.menu_anchor_open:
            case R.id.menu_anchor_open_new:
            case R.id.menu_anchor_open_new_tab:
            case R.id.menu_anchor_save:
            case R.id.menu_anchor_share:
                if (window != null) {
                    // The WebView fills a message with code 101 carrying the item id as arg1 and
                    // the window as obj. mMessageHandler receives it and finishes the action.
                    Message newMessage = mMessageHandler.obtainMessage(101, item.getItemId(), 0, window);
                    window.getWebView().requestFocusNodeHref(newMessage);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Small screens show no menu before registration and device admin, or while the window list is
     * up. Large screens use the tab menu in multi-window mode.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater;
        if (!DeviceUtils.isLargeScreen(getApplicationContext())) {
            if (AccountStore.getInstance().isAuthRequired() ||
                    !isDeviceAdminActive() || startPageShown) {
                return false;
            }
            inflater = this.getMenuInflater();
            inflater.inflate(R.menu.main, menu);
            return true;
        } else {
            if (DeviceUtils.isApi24OrLater() && isInMultiWindowMode()) {
                inflater = getMenuInflater();
                inflater.inflate(R.menu.main_tab, menu);
            } else {
                inflater = getMenuInflater();
                inflater.inflate(R.menu.main, menu);
            }
            return true;
        }
    }

    /**
     * Runs toolbar and menu commands for the active tab. An empty URL or title is used when no tab
     * exists.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_bookmark: {
                WebView wv = tabManager.getActiveWebView();
                FamilySmile.openAddBookmark(this, wv == null ? "" : wv.getUrl(),
                        wv == null ? "" : wv.getTitle());
                return true;
            }
            case R.id.menu_bookmarks: {
                WebView wv = tabManager.getActiveWebView();
                Intent intent = new Intent(this, BookmarksActivity.class);
                intent.putExtra("title", wv == null ? "" : wv.getTitle());
                intent.putExtra("url", wv == null ? "" : wv.getUrl());
                intent.putExtra("can_create_new", !tabManager.isFull());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The favicon is passed as PNG bytes at quality 100.
                if (wv != null && wv.getFavicon() != null) {
                    wv.getFavicon().compress(Bitmap.CompressFormat.PNG, 100, stream);
                    intent.putExtra("favicon", stream.toByteArray());
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivityForResult(intent, REQUEST_CODE_BOOKMARK);
                return true;
            }
            case R.id.menu_refresh:
            case R.id.btn_refresh:
                reloadCurrentPage();
                return true;
            case R.id.menu_stop:
                stopLoading();
                return true;
            case R.id.menu_forward:
                WebView forwardBrowser = tabManager.getActiveWebView();
                if (forwardBrowser != null) {
                    // Forward skips block pages and jumps by the counted distance.
                    int count = countForwardHistory(forwardBrowser);
                    if (count > 0) {
                        navigateHistory(forwardBrowser, count);
                    }
                }
                return true;
            case R.id.menu_share: {
                WebView wv = tabManager.getActiveWebView();
                FamilySmile.shareText(this, wv == null ? "" : wv.getUrl(),
                        wv == null ? "" : wv.getTitle());
                return true;
            }
            // API 29+ uses the system downloads list; earlier versions use the app's own downloads
            // activity.
            case R.id.menu_downloads:
                if (DeviceUtils.isApi29OrLater()) {
                    openDownloads();
                } else {
                    Intent downloadIntent = new Intent(this, DownloadsActivityV11.class);
                    downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    startActivityForResult(downloadIntent, REQUEST_CODE_DOWNLOADS);
                }
                return true;
            case R.id.menu_new:
                // On large screens a full tab list shows a toast and returns false.
                if (DeviceUtils.isLargeScreen(getApplicationContext())) {
                    if (tabManager.isFull()) {
                        Toast.makeText(getApplicationContext(), R.string.err_tab_max, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    openNewTab(AppSettings.getInstance().getHomepage());
                    showTabView();
                } else {
                    openNewTab(AppSettings.getInstance().getHomepage());
                }
                return true;
            case R.id.menu_preferences: {
                Intent preferencesIntent = new Intent(this, SettingsActivity.class);
                WebView prefBrowser = tabManager.getActiveWebView();
                preferencesIntent.putExtra("url", prefBrowser == null ? "" : prefBrowser.getUrl());
                preferencesIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivityForResult(preferencesIntent, REQUEST_CODE_PREFERENCE);
                return true;
            }
            // Registration starts through the ISSUBSCRIBER branch of onNewIntent, with sequence
            // regist_start.
            case R.id.menu_regist_member: {
                Intent intent2 = new Intent("jp.jalnoren.familysmile.ISSUBSCRIBER", null,
                        this.getApplicationContext(), MainActivity.class);
                intent2.putExtra("sequence", "regist_start");
                this.startActivity(intent2);
                return true;
            }
            // Debug items are consumed without any action.
            case R.id.menu_debug_auth:
            case R.id.menu_debug_clear_form:
            case R.id.menu_debug_clear_http_auth:
            case R.id.menu_debug_clear_username:
            case R.id.menu_debug_info:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Undoes onResume: stops cookie sync below API 29 and unregisters networkReceiver. An open
     * HTTP auth dialog is cancelled, and so is the blocked dialog, but only in URL mode 2.
     */
    @Override
    protected final void onPause() {
        super.onPause();
        if (!DeviceUtils.isApi29OrLater()) {
            CookieSyncManager.getInstance().stopSync();
        }
        unregisterReceiver(networkReceiver);
        if (httpAuthDialog != null && httpAuthDialog.isShowing()) {
            httpAuthDialog.cancel();
        }
        if ((blockedDialog != null) && blockedDialog.isShowing()) {
            if (UrlStore.getInstance().getMode() == 2) {
                blockedDialog.cancel();
            }
        }
    }

    /**
     * Small screens return false before registration and device admin, or while the window list is
     * up, and clear the search field's focus. Large screens keep the menu.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        if (!DeviceUtils.isLargeScreen(getApplicationContext())) {
            if (AccountStore.getInstance().isAuthRequired() ||
                    !isDeviceAdminActive() || startPageShown) {
                return false;
            }
            final SearchView searchView = (SearchView) findViewById(R.id.searchView);
            if (searchView != null) {
                if (searchView.isShown()) {
                    searchView.clearFocus();
                }
            }
        } else {
            // Large screens disable every item until registration is done and the device admin is
            // active.
            for (int i = 0; i < menu.size(); ++i) {
                if (AccountStore.getInstance().isAuthRequired() || !isDeviceAdminActive()) {
                    menu.getItem(i).setEnabled(false);
                } else {
                    menu.getItem(i).setEnabled(true);
                }
            }
        }
        // The menu is kept so updateStopRefreshMenu can reach it.
        optionsMenu = menu;
        updateMenuItems(optionsMenu);
        return true;
    }

    /**
     * Saves tab state only below API 24, when registered and with auto reset off, matching the
     * restore in onCreate.
     */
    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        if (!AccountStore.getInstance().isAuthRequired() && !autoResetOnClose
                && !DeviceUtils.isApi24OrLater()) {
            tabManager.saveState(outState);
        }
    }

    /**
     * Any touch cancels the idle timer. getOrCreate makes sure an instance exists before
     * getInstance is used.
     */
    @Override
    public final void onUserInteraction() {
        try {
            PageLoadManager.getOrCreate(this);
            PageLoadManager.getInstance().cancelIdleTimer();
        } catch (IllegalStateException e) {
            Log.e(NS_FAMILYSMILE_MAINACTIVITY, "unexpected error.", e);
        }
    }

    /**
     * Dismisses the block-detail dialog and sets leavingApp for onStop. A showing unregister
     * notice is closed, then the tabs are reset and the activity finishes.
     */
    @Override
    protected final void onUserLeaveHint() {
        if ((detailDialog != null) && detailDialog.isShowing()) {
            detailDialog.dismiss();
        }
        leavingApp = true;
        if (unregisteredDialog != null && unregisteredDialog.isShowing()) {
            unregisteredDialog.dismiss();
            openStartPage(null, false);
            checkForegroundApp(false);
            finish();
        }
    }

    /**
     * Stores the WebView's upload callback and opens a chooser for any openable file. The result
     * comes back in onActivityResult under REQUEST_FILE_CHOOSER.
     */
    public void openFileChooser(ValueCallback uploadMsg, String acceptType,
                                String capture) {
        filePathCallback = uploadMsg;
        Intent browserIntent = new Intent();
        browserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        browserIntent.setType("*/*");
        browserIntent.setAction(Intent.ACTION_GET_CONTENT);
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        Intent chooser = Intent.createChooser(browserIntent, getString(R.string.file_chooser_title));
        startActivityForResult(chooser, REQUEST_FILE_CHOOSER);
    }
}
