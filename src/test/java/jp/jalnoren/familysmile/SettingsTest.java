package jp.jalnoren.familysmile;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.preference.Preference;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import support.DeviceUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, settings sync and data reset as the browser's menu reaches them. */
public class SettingsTest extends RegisteredDevice {
    @Rule
    public final ExternalResource thisTestsApp = new ExternalResource() {
        @Override
        protected void before() {
            // the app's singletons outlive a test's Application: bind them to this test's one
            after();
            AppSettings.init(RuntimeEnvironment.getApplication());
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }

        @Override
        protected void after() {
            for (Class<?> c : new Class<?>[]{AppSettings.class, PageLoadManager.class}) {
                ReflectionHelpers.setStaticField(c, "instance", null);
            }
        }
    };

    ActivityController<MainActivity> browser;
    MainActivity main;
    ShadowActivity.IntentForResult request;
    SettingsActivity settings;

    void browse() {
        main = (browser = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /** The settings screen as the browser's menu opens it. */
    void openSettings() {
        if (main == null) {
            browse();
        }
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
        request = shadowOf(main).getNextStartedActivityForResult();
        settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
    }

    int position(String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                return i;
            }
        }
        throw new AssertionError(key);
    }

    Preference click(String key) {
        int i = position(key);
        shadowOf(settings.getListView()).performItemClick(i);
        ShadowLooper.idleMainLooper();
        return (Preference) settings.getListView().getAdapter().getItem(i);
    }

    AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** The browser receives an intent the settings screen sent. */
    void deliver(Intent intent) {
        browser.newIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    String loaded() {
        return shadowOf(main.tabManager.getActiveWebView()).getLastLoadedUrl();
    }

    @Test
    public void chosenOrientationTurnsTheBrowser() {
        openSettings();
        click("orientation");
        choose(1);
        assertEquals("縦", settings.findPreference("orientation").getSummary());
        shadowOf(main).receiveResult(request.intent, 0, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    void typeHomepage(String url) {
        ((SetHomepagePreference) click("homepage")).getEditText().setText(url);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void homepageTakesAWebAddressAndRefusesAnotherScheme() {
        openSettings();
        typeHomepage("example.com");
        assertEquals("http://example.com", AppSettings.getInstance().getHomepage());

        typeHomepage("ftp://example.com/");
        assertEquals(settings.getString(R.string.pref_homepage_cfm_invalid), shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("http://example.com", AppSettings.getInstance().getHomepage());
    }

    void visit() {
        WebView view = main.tabManager.getActiveWebView();
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "page");
    }

    int history() {
        try (Cursor c = app.getContentResolver().query(NSDBProvider.CONTENT_URI, null, "type=0 OR type=3", null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void withoutRememberHistoryPagesStayOutOfTheHistory() {
        openSettings();
        click("remember_history");
        visit();
        assertEquals(0, history());
    }

    @Test
    public void clearHistoryEmptiesIt() {
        browse();
        visit();
        assertEquals(1, history());
        openSettings();
        click("history_clear");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, history());
    }

    @Test
    public void clearCookiesRemovesThem() {
        CookieManager.getInstance().setCookie("http://example.com/", "a=b");
        openSettings();
        click("cookie_clear");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void resetClearsBrowserDataAndRebuildsTheTabs() {
        openSettings();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        assertEquals(2, main.tabManager.size());
        CookieManager.getInstance().setCookie("http://example.com/", "a=b");
        click("reset");
        press(AlertDialog.BUTTON_POSITIVE);
        deliver(shadowOf(settings).getNextStartedActivity());
        assertEquals(1, main.tabManager.size());
        assertEquals(AppSettings.getInstance().getHomepage(), loaded());
        assertNull(CookieManager.getInstance().getCookie("http://example.com/"));
    }

    @Test
    public void idleForTheChosenDelayResetsTheBrowser() {
        openSettings();
        click("autoreset");
        click("autoreset_idle_delay");
        choose(1);
        assertEquals(300, AppSettings.getInstance().getAutoResetIdleDelay());
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(settings.getString(R.string.enabled), settings.findPreference("autoreset").getSummary());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertNull(startedReset());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(startedReset());
    }

    Intent startedReset() {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if ("jp.jalnoren.familysmile.RESET".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void filteringStatusAndPrivacyLinksOpenInNewTabs() {
        openSettings();
        click("privacy_policy");
        deliver(shadowOf(settings).getNextStartedActivity());
        assertEquals(2, main.tabManager.size());
        assertTrue(loaded(), loaded().startsWith("https://www.policy.example/app-policy/"));

        click("filtering");
        deliver(shadowOf(settings).getNextStartedActivity());
        assertEquals(3, main.tabManager.size());
        assertTrue(loaded(), FamilySmile.isFilterStatusPage(loaded()));
    }

    @Test
    public void cancellationOpensTheCancellationSite() {
        openSettings();
        click("cancellation");
        deliver(shadowOf(settings).getNextStartedActivity());
        assertEquals(UrlStore.getInstance().getUrl(9) + "?term_id=" + TERM_ID, loaded());
    }

    void copy(String key) {
        settings.getListView().getOnItemLongClickListener().onItemLongClick(settings.getListView(), null, position(key), 0);
        choose(0);
        assertEquals(settings.getString(R.string.settings_msg_copy), ShadowToast.getTextOfLatestToast());
    }

    String clip() {
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void versionAndSerialAreShownAndCopied() {
        AccountStore.getInstance().save(TERM_ID, "ABCD1234EFGH5678IJKL", server.url());
        openSettings();
        assertEquals("2.0", settings.findPreference("version").getSummary());
        assertEquals("ABCD - 1234 - EFGH - 5678 - IJKL", settings.findPreference("serial_no").getSummary());
        copy("version");
        assertEquals("2.0", clip());
        copy("serial_no");
        assertEquals("ABCD - 1234 - EFGH - 5678 - IJKL", clip());
    }

    @Test
    public void syncFetchesTheParentsNewRulesForTheFilters() {
        account.apps.put("com.example.game", new int[]{1, 0, 0});
        server.chunked = "/manage/service/getAllRule.php";
        openSettings();
        click("sync_settings");
        assertEquals("white_allow", DeviceUtils.getNamedPrefs(app, "SHARED_PREFS_APPS").getString("com.example.game", null));
        assertTrue(app.getServerTimeBase() > 0);
        assertEquals(settings.getString(R.string.pref_sync_settings_succeeded), ShadowToast.getTextOfLatestToast());
        server.failNext("/manage/service/getAllRule.php", 200, "<parameters><hash_app>1</hash_app><parameter>"
                + "<preset chkapp=\"1\">NSALL</preset><safe_search>on</safe_search><apps/></parameter></parameters>");
        click("sync_settings");
        assertEquals(settings.getString(R.string.pref_sync_settings_failed), shadowOf(dialog()).getMessage());
        assertEquals("white_allow", DeviceUtils.getNamedPrefs(app, "SHARED_PREFS_APPS").getString("com.example.game", null));
    }

    @Test
    public void syncShowsMaintenanceAndEndsAnUnsubscribedDevice() {
        openSettings();
        server.failNext(503, "<parameters><parameter><interval>30</interval></parameter></parameters>");
        click("sync_settings");
        assertEquals(settings.getString(R.string.pref_sync_settings_error_maintenance), shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);

        account.registered = false;
        click("sync_settings");
        assertEquals(settings.getString(R.string.subscribe_msg_already_unreg), shadowOf(dialog()).getMessage());
        assertTrue(AccountStore.getInstance().isAuthRequired());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
    }
}
