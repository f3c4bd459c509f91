package jp.jalnoren.familysmile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import support.DeviceUtils;

import static android.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Browsing: each job from MainActivity on a registered device, against the stand-in. */
public class BrowsingTest extends RegisteredDevice {
    static final String HOME = "http://www.google.com/", NEWS = "http://news.example/", GAME = "http://www.game.example/";
    ActivityController<MainActivity> ctl;
    MainActivity main;

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void start(Intent intent) {
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = ctl.get();
        idle();
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    WebView web() { return main.tabManager.getActiveWebView(); }

    String shown() { return shadowOf(web()).getLastLoadedUrl(); }

    WebViewClient client() { return shadowOf(web()).getWebViewClient(); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String message() { return shadowOf(dialog()).getMessage().toString(); }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    void open(String url) {
        main.loadUrl(url, true, true);
        idle();
    }

    void newIntent(Intent intent) {
        ctl.newIntent(intent);
        idle();
    }

    void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    String sharedText() {
        return shadowOf(main).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    CharSequence clip() {
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText();
    }

    @Test
    public void typedUrlOnAPhoneOpensFromTheSearchView() {
        start(null);
        assertEquals(HOME, shown());
        View bar = main.findViewById(R.id.locationbar);
        touch(bar, MotionEvent.ACTION_DOWN);
        touch(bar, MotionEvent.ACTION_UP);
        SearchView search = main.findViewById(R.id.searchView);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setQuery("news.example/today", true);
        newIntent(shadowOf(main).getNextStartedActivity());
        assertEquals(NEWS + "today", shown());
    }

    @Test
    @Config(qualifiers = "large")
    public void typedUrlOnATabletOpensOnEnterWordsSearch() {
        start(null);
        assertTrue(DeviceUtils.isLargeScreen(main));
        EditText url = main.findViewById(R.id.text_url);
        url.setText("news.example");
        url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(NEWS, shown());
        url.setText("origami crane");
        url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        newIntent(shadowOf(main).getNextStartedActivity());
        assertEquals("https://www.google.com/search?safe=active&q=origami%20crane", shown());
    }

    @Test
    public void searchFromTheUrlBarIsMadeSafeWhenTheSettingsSaySo() {
        start(null);
        newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cute cats"));
        assertEquals("https://www.google.com/search?safe=active&q=cute%20cats", shown());
        assertTrue(CookieManager.getInstance().getCookie(shown()).contains("FF=1"));

        DeviceUtils.getNamedPrefs(app, "SHARED_PREFS_URL_SETTINGS").edit().putInt("SafeSearch", 0).commit();
        newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dogs"));
        assertEquals("https://www.google.com/search?q=dogs", shown());
    }

    @Test
    public void linksFromOtherAppsOpenHereOrInANewWindow() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(NEWS + "a"));
        ComponentName filter = new ComponentName(app, WebIntentFilterActivity.class);
        app.getPackageManager().setComponentEnabledSetting(filter, 1, 0); // as registration enables it
        assertEquals(filter.getClassName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        start(shadowOf(Robolectric.buildActivity(WebIntentFilterActivity.class, link).setup().get()).getNextStartedActivity());
        assertEquals(NEWS + "a", shown());

        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(NEWS + "c")).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        assertEquals(2, main.tabManager.size());
        assertEquals(NEWS + "c", shown());
        main.onBackPressed();
        assertEquals(1, main.tabManager.size());
        ctl.newIntent(new Intent("jp.jalnoren.familysmile.NEW_WINDOW", Uri.parse(NEWS + "b"), app, MainActivity.class));
        assertEquals(2, main.tabManager.size());
        assertEquals(NEWS + "b", shown());
    }

    @Test
    public void linksInAPage() {
        start(null);
        shadowOf(web()).pushEntryToHistory(HOME);
        assertTrue(client().shouldOverrideUrlLoading(web(), NEWS + "next"));
        idle();
        assertEquals(NEWS + "next", shown());
        assertEquals(HOME, shadowOf(web()).getLastAdditionalHttpHeaders().get("Referer"));

        assertFalse(client().shouldOverrideUrlLoading(web(), "intent://scan/#Intent;scheme=zxing;end"));
        assertTrue(client().shouldOverrideUrlLoading(web(), "intent:#Intent;component=" + app.getPackageName() + "/.SettingsActivity;end"));

        assertTrue(client().shouldOverrideUrlLoading(web(), "block://detail"));
        assertEquals(main.getString(R.string.block_url_dialog_message), message());

        assertTrue(client().shouldOverrideUrlLoading(web(), "block://apply?url=" + Uri.encode(GAME)));
        click(BUTTON_POSITIVE);
        assertEquals(GAME, account.releaseRequests.get(0));
        assertEquals(main.getString(R.string.release_request_app_message_finish_desc2), message());
    }

    @Test
    public void eachPageIsCheckedBeforeItLoads() throws Exception {
        start(null);
        shadowOf(web()).performSuccessfulPageLoadClientCallbacks();
        open(GAME);
        assertEquals(FamilySmile.getBlockPageUrl(), shown());
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("\"game\""));
        assertNotNull(app.getAssets().open("block/block.html"));

        app.setBillingPhase(BillingPhase.ERROR_LICENSE); // licence state 4
        open(NEWS);
        assertEquals(main.getString(R.string.auth_failed_401), message());
        assertEquals(FamilySmile.getBlockPageUrl(), shown());

        app.setBillingPhase(BillingPhase.PHASE_BILLING); // licence state 2: not checked
        open(GAME + "unchecked");
        assertEquals(GAME + "unchecked", shown());
    }

    @Test
    public void theBrowserScheduleBlocksPagesInItsHours() {
        start(null);
        for (int week = 1; week <= 7; week++) { // the whole week blocked, as the rules are saved
            DeviceUtils.getNamedPrefs(app, "SHARED_PREFS_SCHEDULE_SETTINGS").edit()
                    .putString("browser" + week, "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23").commit();
        }
        open(NEWS);
        assertEquals(HOME, shown());
        shadowOf(web()).pushEntryToHistory(NEWS);
        shadowOf(web()).pushEntryToHistory(HOME);
        main.onBackPressed();
        assertEquals(0, shadowOf(web()).getGoBackInvocations());
    }

    @Test
    public void backForwardReloadAndStop() {
        start(null);
        ShadowWebView w = shadowOf(web());
        w.pushEntryToHistory(NEWS);
        w.pushEntryToHistory(HOME);
        main.onBackPressed();
        assertEquals(1, w.getGoBackInvocations());
        shadowOf(main).clickMenuItem(R.id.menu_forward);
        assertEquals(1, w.getGoForwardInvocations());
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(1, w.getReloadInvocations());
        shadowOf(main).clickMenuItem(R.id.menu_stop);
        assertEquals(main.getString(R.string.msg_stopping), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void windowsOnAPhone() {
        start(null);
        main.findViewById(R.id.action_button_windowlist).performClick();
        ListView list = main.findViewById(R.id.list);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.image_close).getVisibility());
        shadowOf(main).clickMenuItem(R.id.menu_new);
        assertEquals(2, main.tabManager.size());
        main.findViewById(R.id.action_button_windowlist).performClick();
        list = main.findViewById(R.id.list);
        row = list.getAdapter().getView(2, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_close).getVisibility());
        row.findViewById(R.id.image_close).performClick();
        assertEquals(1, main.tabManager.size());
        list.performItemClick(null, 1, 0);
        assertEquals(web(), ((FrameLayout) main.findViewById(R.id.content)).getChildAt(0));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabStripOnATablet() {
        start(null);
        shadowOf(main).clickMenuItem(R.id.menu_new);
        assertEquals(2, main.tabBar.getCount());
        main.tabBar.pager.tabContainer.getChildAt(0).performClick();
        assertEquals(0, main.tabManager.getActiveIndex());
        main.tabBar.pager.tabContainer.getChildAt(0).findViewById(R.id.image_close).performClick();
        assertEquals(1, main.tabBar.getCount());
    }

    @Test
    public void aRecreatedBrowserOpensTheHomePageAgain() {
        start(null);
        open(NEWS);
        main = ctl.recreate().get();
        idle();
        assertEquals(1, main.tabManager.size());
        assertEquals(HOME, shown());
    }

    /** What the WebView does with requestFocusNodeHref: hands the link to the message. */
    void anchor(int item, String url) {
        Message m = ((Handler) ReflectionHelpers.getField(main, "mMessageHandler")).obtainMessage(101, item, 0);
        m.getData().putString("url", url);
        m.sendToTarget();
        idle();
    }

    @Test
    public void linkAndImageContextMenus() {
        start(null);
        String pic = NEWS + "pic.png";
        shadowOf(web()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, pic));
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        main.onCreateContextMenu(menu, web(), null);
        assertTrue(menu.findItem(R.id.menu_anchor_open_new).isVisible());
        menu.performIdentifierAction(R.id.menu_image_view, 0);
        idle();
        assertEquals(2, main.tabManager.size());
        assertEquals(pic, shown());

        anchor(R.id.menu_anchor_copy, NEWS);
        assertEquals(NEWS, clip());
        anchor(R.id.menu_anchor_share, NEWS);
        assertEquals(NEWS, sharedText());
        anchor(R.id.menu_anchor_bookmark, NEWS);
        assertEquals(AddBookmarkActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        anchor(R.id.menu_anchor_open_new, NEWS + "new");
        assertEquals(3, main.tabManager.size());
        anchor(R.id.menu_anchor_open, NEWS + "here");
        assertEquals(NEWS + "here", shown());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        anchor(R.id.menu_anchor_save, server.url() + "/pic.png");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void urlBarLongPressCopiesAndTheMenuSharesThePage() {
        start(null);
        View bar = main.findViewById(R.id.locationbar);
        touch(bar, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        touch(bar, MotionEvent.ACTION_UP);
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.searchView).getVisibility());
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        main.onCreateContextMenu(menu, bar, null);
        main.onContextItemSelected(menu.findItem(R.id.location_menu_copy));
        assertEquals(HOME, clip());

        shadowOf(main).clickMenuItem(R.id.menu_share);
        assertEquals(HOME, sharedText());
    }

    @Test
    public void httpAuthDialog() {
        start(null);
        String[] given = {null};
        HttpAuthHandler auth = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { given[0] = user + ":" + password; }
            @Override public void cancel() { given[0] = "cancelled"; }
        };
        client().onReceivedHttpAuthRequest(web(), auth, "intra.example", "staff");
        ((EditText) dialog().findViewById(R.id.edit_username)).setText("kid");
        ((EditText) dialog().findViewById(R.id.edit_password)).setText("pw");
        click(BUTTON_POSITIVE);
        assertEquals("kid:pw", given[0]);
        assertNull(main.httpAuthHandler);

        client().onReceivedHttpAuthRequest(web(), auth, "intra.example", "staff");
        click(BUTTON_NEGATIVE);
        assertEquals("cancelled", given[0]);
    }

    @Test
    public void sslErrorDialogWithTheCertificate() {
        start(null);
        boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
        };
        SslCertificate cert = new SslCertificate("CN=shop.example", "CN=CA", "2024-01-01 00:00:00-0000", "2034-01-01 00:00:00-0000");
        client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://shop.example/"));
        click(BUTTON_NEUTRAL);
        assertEquals("shop.example", ((TextView) dialog().findViewById(R.id.text_to_common_name)).getText().toString());
        click(BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.ssl_message), message());
        click(BUTTON_POSITIVE);
        assertTrue(proceeded[0]);
    }

    @Test
    public void pageErrorAndResubmitDialogs() {
        start(null);
        WebViewClient first = client();
        first.onReceivedError(web(), WebViewClient.ERROR_HOST_LOOKUP, "host not found", NEWS);
        assertEquals("host not found", message());
        shadowOf(main).clickMenuItem(R.id.menu_new);
        first.onReceivedError(web(), WebViewClient.ERROR_TIMEOUT, "timed out", NEWS);
        assertEquals("host not found", message());
        main.switchToTab(0);
        assertEquals("timed out", message());

        int[] sent = {0};
        Handler target = new Handler(msg -> (sent[0] = msg.what) > 0);
        client().onFormResubmission(web(), target.obtainMessage(1), target.obtainMessage(2));
        click(BUTTON_POSITIVE);
        assertEquals(2, sent[0]);
    }

    @Test
    public void losingTheNetworkShowsTheNoNetworkDialogEachTime() {
        start(null);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(main.getString(R.string.err_no_network), message());
        AlertDialog first = dialog();
        click(BUTTON_POSITIVE);
        assertTrue(client().shouldOverrideUrlLoading(web(), NEWS));
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void fullscreenVideoAndFileChooser() {
        start(null);
        boolean[] hidden = {false};
        shadowOf(web()).getWebChromeClient().onShowCustomView(new View(main), () -> hidden[0] = true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.custom).getVisibility());
        main.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, main.findViewById(R.id.content).getVisibility());

        Uri[][] chosen = {null};
        shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), files -> chosen[0] = files, null);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        Uri file = Uri.parse("content://files/1");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);
    }
}
