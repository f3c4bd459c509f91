package jp.jalnoren.familysmile.appwatch;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.*;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.*;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.BooleanSupplier;

import app.filter.RegistrationRequest;
import app.filter.UrlRequest;
import jp.jalnoren.familysmile.*;
import jp.jalnoren.familysmile.R;
import jp.jalnoren.familysmile.timewatch.ScheduleBlockStartNotificationService;
import standin.StandInServer;
import support.DeviceUtils;
import text.DateTexts;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Both app detectors, block and warn screens, release requests, schedules, settings guard, guides. */
public class AppWatchTest extends RegisteredDevice {
    static final String GAME = "com.example.game", OK = "com.example.ok", WHITE = "com.example.white",
            WARN = "com.example.warn", SETTINGS = "com.android.settings", TAG = "ACCESSIBILITY_NOTIFICATION_TAG",
            BLOCK = ".appwatch.AppWatchBlockActivity ", WARNING = ".appwatch.AppWatchWarnActivity ";

    @Override
    protected void seed(StandInServer.Account a) {
        a.apps.put(OK, new int[]{0, 0, 0});
        a.apps.put(WHITE, new int[]{1, 0, 0});
        a.apps.put(SETTINGS, new int[]{1, 0, 0});
        a.apps.put(WARN, new int[]{0, 1, 0});
        a.mail = "parent@example.com";
        a.password = "secret";
        a.tempPassword = "1234";
        // the device has the game installed, not allowed
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addPackage(GAME);
    }

    /** Our own window and a reset end what a test left: home/settings/unblock requests, re-launches. */
    @After
    public void reset() {
        FSAccessibilityService s = fs();
        event(s, app.getPackageName(), ".x");
        s.onStartCommand(new Intent().setFlags(4), 0, 1);
        FSAccessibilityService.clearBlockActive();
        FSAccessibilityService.clearRestartPending();
    }

    void usageAccess() {
        shadowOf(app).grantPermissions("android.permission.REAL_GET_TASKS");
    }

    Intent service() {
        return shadowOf(app).getNextStartedService();
    }

    static ServiceController<AppFilteringService> filtering() {
        return Robolectric.buildService(AppFilteringService.class).create();
    }

    static FSAccessibilityService fs() {
        return Robolectric.buildService(FSAccessibilityService.class).create().get();
    }

    static void event(FSAccessibilityService s, String pkg, String cls) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(pkg + cls);
        s.onAccessibilityEvent(e);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The latest screen started (Robolectric hands them back newest first). */
    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    static String name(Intent i) {
        return i == null ? null : i.getComponent().getShortClassName() + (i.hasExtra("pkg") ? " " + i.getStringExtra("pkg") : "");
    }

    /** The accessibility detector's decision on a fresh window of pkg: the screen it opens, or null. */
    String decide(FSAccessibilityService s, String pkg) {
        s.onStartCommand(new Intent().setFlags(4), 0, 1);
        event(s, pkg, ".Main");
        FSAccessibilityService.clearBlockActive();
        String screen = name(next());
        shadowOf(app).clearNextStartedActivities();
        return screen;
    }

    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    void top(String pkg, String cls) {
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.topActivity = t.baseActivity = new ComponentName(pkg, pkg + cls);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(t));
    }

    /** The polling detector's screen for a task of pkg on top. */
    String polled(String pkg, String cls) {
        top(pkg, cls);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return name(next());
    }

    static void ok(AlertDialog d) {
        d.getButton(BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String msg(AlertDialog d) {
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    /** The login's answer: the alert's message, or null when the screen closes. */
    static String login(View button, Activity a) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        await(() -> a.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return a.isFinishing() ? null : msg(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Server time and subscriber info as the sync fetches them; fsId: the parent's admin id. */
    void serverTime(String fsId) {
        account.fsId = fsId;
        UrlRequest r = new UrlRequest();
        r.url = "T100";
        app.fetchServerTime(r);
    }

    /** The parent blocks all of today in the schedule of the kind; the device syncs. Returns today. */
    int scheduleToday(String kind) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        now.setTimeInMillis(app.getServerTime());
        account.schedules.put(kind, Collections.singletonMap(now.get(Calendar.DAY_OF_WEEK),
                "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23"));
        app.saveSyncResults(app.fetchAllRules(new RegistrationRequest(), account.affiliateKey).profiles);
        return now.get(Calendar.DAY_OF_WEEK);
    }

    @Test
    public void accessibilityDetectorDecides() {
        FSAccessibilityService s = fs();
        event(s, GAME, ".Main");
        assertEquals(BLOCK + GAME, name(next()));
        assertEquals(GAME, FSAccessibilityService.getForegroundPackage());
        for (String allowed : new String[]{OK, WHITE, app.getPackageName(), "jp.jalnoren.other"}) {
            assertNull(allowed, decide(s, allowed));
        }
        assertEquals(".MainActivity", decide(s, "com.android.browser"));
        long now = app.getServerTime();
        for (long expiry : new long[]{now + 86400000L, now - 86400000L}) {
            DeviceUtils.getNamedPrefs(app, "SHARED_PREFS_WARN_APPS_STATUS").edit().putString(WARN,
                    "{\"expireDate\":" + new SimpleDateFormat("yyyyMMdd").format(expiry) + "}").commit();
            assertEquals(expiry > now ? null : WARNING + WARN, decide(s, WARN));
        }
        for (int state : new int[]{2, 4, 3}) {
            DeviceUtils.getDefaultPrefs(app).edit().putInt("license_state", state).commit();
            assertEquals(state == 3 ? BLOCK + GAME : null, decide(s, GAME));
        }
    }

    @Test
    public void pollingDetectorDecides() throws InterruptedException {
        usageAccess();
        ServiceController<AppFilteringService> c = filtering();
        assertEquals(BLOCK + GAME, polled(GAME, ".Main"));
        assertEquals("AppFiltering_Channel", shadowOf(c.get()).getLastForegroundNotification().getChannelId());
        top(app.getPackageName(), BLOCK.trim());
        Thread.sleep(300);
        shadowOf(app).clearNextStartedActivities();
        assertEquals(WARNING + WARN, polled(WARN, ".Main"));
        assertEquals(".appwatch.SettingsBlockActivity", polled(SETTINGS, ".Settings"));
        AppWatchThread t = c.get().watchThread;
        c.destroy();
        t.join(2000);
        assertFalse(t.isAlive());
    }

    @Test
    public void blockScreenAppDetailAndHome() throws InterruptedException {
        usageAccess();
        event(fs(), GAME, ".Main");
        Intent block = next();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        AppWatchBlockActivity a = open(AppWatchBlockActivity.class, block);
        assertFalse(FSAccessibilityService.blockActive);
        await(() -> a.intent.getStringExtra("pkglabel") != null);
        assertEquals(GAME, text(a.findViewById(R.id.app_list).findViewById(R.id.app_name)));
        a.findViewById(R.id.message_block_dialog_link).performClick();
        assertEquals(a.getString(R.string.block_app_dialog_message), msg(a.leaveDialog));
        Thread.sleep(600);
        shadowOf(app).clearNextStartedActivities();
        a.findViewById(R.id.button_terminate).performClick();
        assertEquals(Intent.ACTION_MAIN, next().getAction());
        assertTrue(a.isFinishing());
    }

    AppWatchBlockActivity request() {
        AppWatchBlockActivity a = open(AppWatchBlockActivity.class, new Intent().putExtra("pkg", GAME));
        await(() -> a.intent.getStringExtra("pkglabel") != null);
        a.findViewById(R.id.button_request).performClick();
        ok(a.blockDialog);
        await(() -> a.progressDialog == null);
        return a;
    }

    @Test
    public void releaseRequestOutcomes() {
        AppWatchBlockActivity a = request();
        assertEquals(a.getString(R.string.release_request_app_message_finish_title), text(a.findViewById(R.id.message_block)));
        assertEquals(Collections.singletonList(GAME), account.releaseRequests);
        assertEquals(a.getString(R.string.release_request_app_dialog_err1), msg(request().stopDialog));
        server.failNext(500, "<parameters><parameter><reason>decline</reason></parameter></parameters>");
        assertEquals(a.getString(R.string.release_request_app_dialog_err2), msg(request().stopDialog));
        server.failNext(503, "<parameters><parameter><interval>30</interval></parameter></parameters>");
        assertEquals(a.getString(R.string.release_request_app_dialog_err3), msg(request().stopDialog));
        account.apps.put(GAME, new int[3]);
        server.chunked = "/manage/service/requestRelease.php";
        assertTrue(request().isFinishing());
        assertEquals("allow", DeviceUtils.getNamedPrefs(app, "SHARED_PREFS_APPS").getString(GAME, null));
        assertEquals(1, service().getFlags());
    }

    @Test
    public void warnScreenDetailHomeContinueOnceDontWarnRequest() {
        FSAccessibilityService s = fs();
        event(s, WARN, ".Main");
        AppWatchWarnActivity a = open(AppWatchWarnActivity.class, next());
        a.findViewById(R.id.message_warn_dialog_link).performClick();
        assertEquals(a.getString(R.string.warn_app_dialog_message), msg(a.detailDialog));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        Intent warn = new Intent().putExtra("pkg", WARN);
        open(AppWatchWarnActivity.class, warn).findViewById(R.id.button_continue).performClick();
        for (int i = 0; i < 2; i++) {
            event(s, app.getPackageName(), WARNING.trim());
            event(s, WARN, ".Main");
        }
        assertEquals(WARNING + WARN, name(next()));
        assertNull(next());
        AppWatchWarnActivity c = open(AppWatchWarnActivity.class, warn);
        ((CompoundButton) c.findViewById(R.id.check_warn_stop)).setChecked(true);
        assertEquals(256, service().getFlags());
        s.onStartCommand(service(), 0, 1);
        assertNull(decide(s, WARN));
        c.findViewById(R.id.button_request).performClick();
        ok(c.alertDialog);
        await(() -> c.findViewById(R.id.button_request).getVisibility() == View.GONE);
        assertEquals(c.getString(R.string.release_request_app_message_finish_title), text(c.findViewById(R.id.message_warn)));
        assertEquals(Collections.singletonList(WARN), account.releaseRequests);
    }

    @Test
    public void scheduleBlocksAllButWhiteAppsAndNoticesItsStart() {
        FSAccessibilityService s = fs();
        event(s, OK, ".Main");
        assertNull(next());
        scheduleToday("browser");
        assertFalse(app.getAppBlockState().first);
        int today = scheduleToday("appli"), tomorrow = today % 7 + 1;
        s.onStartCommand(new Intent().setFlags(1), 0, 1);
        Intent block = next();
        assertEquals(BLOCK + OK, name(block));
        assertEquals(app.getString(R.string.app_in_time_block_message, DateTexts.weekdayName(app, today), 0,
                DateTexts.weekdayName(app, tomorrow), 0), text(open(AppWatchBlockActivity.class, block).findViewById(R.id.message_block_detail)));
        assertNull(decide(s, WHITE));
        assertEquals(BLOCK + WARN, decide(s, WARN));
        serverTime("fs-1");
        app.reschedule();
        Intent notify = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            notify = "ACTION_NOTIFY_SCHEDULE_BLOCK".equals(saved.getAction()) ? saved : notify;
        }
        ServiceController<ScheduleBlockStartNotificationService> toast =
                Robolectric.buildService(ScheduleBlockStartNotificationService.class, notify).create().startCommand(0, 1);
        await(() -> app.getString(R.string.time_block_notify_start).equals(ShadowToast.getTextOfLatestToast()));
        toast.destroy();
        fs().onStartCommand(new Intent().setFlags(8), 0, 1);
        ScheduleBlockNotificationActivity n = open(ScheduleBlockNotificationActivity.class, next());
        ok(n.dialog);
        assertTrue(n.isFinishing());
    }

    @Test
    public void settingsGuardAndChildSafeMenuLogin() {
        serverTime("");
        usageAccess();
        FSAccessibilityService s = fs();
        event(s, SETTINGS, ".Settings");
        open(SettingsBlockActivity.class, next());
        assertFalse(FSAccessibilityService.restartPending);
        ResolveInfo wifi = new ResolveInfo();
        wifi.activityInfo = new ActivityInfo();
        wifi.activityInfo.packageName = SETTINGS;
        wifi.activityInfo.name = SETTINGS + ".wifi.WifiSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), wifi);
        s.onStartCommand(new Intent().setFlags(4), 0, 1);
        event(s, SETTINGS, ".Settings");
        Intent menu = next();
        assertEquals(Collections.singletonList("wifi"), menu.getStringArrayListExtra("EXTRA_AVAILABLE_SETTING_KEYS"));
        DeviceSettingsActivity d = open(DeviceSettingsActivity.class, menu);
        shadowOf(app).clearNextStartedActivities();
        ((ListView) d.findViewById(R.id.setting_list)).performItemClick(null, 0, 0);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
        event(s, SETTINGS, ".SubSettings");
        assertNull(next());
        d.findViewById(R.id.button_login).performClick();
        type(d.loginDialog.findViewById(R.id.password_temporary), "0000");
        assertEquals(d.getString(R.string.block_temporary_error), login(d.loginDialog.getButton(BUTTON_POSITIVE), d));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(d.loginDialog.isShowing());
        type(d.loginDialog.findViewById(R.id.password_temporary), "1234");
        assertNull(login(d.loginDialog.getButton(BUTTON_POSITIVE), d));
    }

    @Test
    public void settingsBlockParentUnlock() {
        serverTime("");
        SettingsBlockActivity a = open(SettingsBlockActivity.class, null);
        type(a.findViewById(R.id.password_temporary), "0000");
        assertEquals(a.getString(R.string.block_temporary_error), login(a.findViewById(R.id.button_checkpassword), a));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(16, service().getFlags());
        SettingsBlockActivity c = open(SettingsBlockActivity.class, null);
        type(c.findViewById(R.id.password_temporary), account.tempPassword = "12+34&5");
        assertNull(login(c.findViewById(R.id.button_checkpassword), c));
        serverTime("fs-1");
        SettingsBlockActivity b = open(SettingsBlockActivity.class, null);
        type(b.findViewById(R.id.admin_id), "parent@example.com");
        type(b.findViewById(R.id.admin_password), "wrong");
        View button = b.findViewById(R.id.button_check_admin_password);
        assertEquals(b.getString(R.string.block_adminid_error), login(button, b));
        server.failNext(200, "<info><result>NG</result><reason>maintenance</reason></info>");
        assertEquals(b.getString(R.string.admin_login_error_maintenance), login(button, b));
        type(b.findViewById(R.id.admin_password), "secret");
        assertNull(login(button, b));
        assertTrue(FSAccessibilityService.checkRequested);
    }

    @Test
    public void guides() {
        AccessibilityGuideActivity g = open(AccessibilityGuideActivity.class, null);
        g.findViewById(R.id.button_ok).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next().getAction());
        assertTrue(g.isFinishing());
        event(fs(), SETTINGS, ".Settings");
        assertEquals(".MainActivity", name(next()));
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        for (Activity guide : new Activity[]{open(AlarmSetGuideActivity.class, null), open(DataSaverGuideActivity.class, null)}) {
            ShadowAlarmManager.setCanScheduleExactAlarms(false);
            cm.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
            guide.findViewById(R.id.button_ok).performClick();
            Intent ask = shadowOf(guide).getNextStartedActivityForResult().intent;
            assertEquals(guide instanceof AlarmSetGuideActivity ? "android.settings.REQUEST_SCHEDULE_EXACT_ALARM"
                    : "android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", ask.getAction());
            shadowOf(guide).receiveResult(ask, Activity.RESULT_OK, null);
            assertFalse(guide.isFinishing());
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
            cm.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
            shadowOf(guide).receiveResult(ask, Activity.RESULT_OK, null);
            assertTrue(guide.isFinishing());
        }
    }

    @Test
    public void accessibilityReminderFollowsTheService() {
        ServiceController<AppFilteringService> c = filtering();
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        await(() -> nm.getNotification(TAG, 1) != null);
        assertEquals(".appwatch.AccessibilityGuideActivity", name(shadowOf(nm.getNotification(TAG, 1).contentIntent).getSavedIntent()));
        FSAccessibilityService s = fs();
        s.onServiceConnected();
        c.withIntent(service()).startCommand(0, 1);
        assertNull(nm.getNotification(TAG, 1));
        s.onUnbind(new Intent());
        c.withIntent(service()).startCommand(0, 2);
        await(() -> nm.getNotification(TAG, 1) != null);
        usageAccess();
        c.destroy();
        assertNull(nm.getNotification(TAG, 1));
    }

    @Test
    public void emptiedAppListAllowsNoneOfTheFormerApps() {
        usageAccess();
        ServiceController<AppFilteringService> c = filtering();
        FSAccessibilityService s = fs();
        assertNull(decide(s, OK));
        DeviceUtils.getNamedPrefs(app, "SHARED_PREFS_APPS").edit().clear().commit();
        assertEquals(BLOCK + OK, decide(s, OK));
        c.withIntent(new Intent().setFlags(1)).startCommand(0, 1);
        assertEquals(BLOCK + OK, polled(OK, ".Main"));
        c.destroy();
    }

    @Test
    public void keepAliveAlarmScreenOnOffDaydream() {
        usageAccess();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ServiceController<AppFilteringService> c = filtering();
        AppFilteringService svc = c.get();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(4, shadowOf(alarm.operation).getSavedIntent().getFlags());
        for (String action : new String[]{Intent.ACTION_DREAMING_STARTED, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON}) {
            AppWatchThread before = svc.watchThread;
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            assertTrue(action, action.endsWith("STARTED") ? !before.trackUsage : action.endsWith("OFF") ? svc.watchThread == null
                    : svc.watchThread.isAlive());
        }
        c.destroy();
    }

    @Test
    public void operationBlockGoesHome() {
        OperationBlockActivity o = open(OperationBlockActivity.class, new Intent().putExtra("pkg", GAME));
        o.findViewById(R.id.button_terminate).performClick();
        assertTrue(o.isFinishing());
        assertEquals(Intent.ACTION_MAIN, next().getAction());
        assertEquals(GAME, shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
    }
}
