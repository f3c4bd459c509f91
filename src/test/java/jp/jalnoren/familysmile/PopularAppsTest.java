package jp.jalnoren.familysmile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import app.filter.AppRule;
import app.filter.RegistrationRequest;
import jp.jalnoren.familysmile.appwatch.AppFilteringService;
import jp.jalnoren.familysmile.popularapp.PopularAppListActivity;
import standin.StandInServer;
import support.DeviceUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PopularAppsTest extends RegisteredDevice {
    @Override
    protected void seed(StandInServer.Account a) {
        a.apps.put("com.example.mail", new int[]{1, 0, 0});
        a.apps.put("com.example.video", new int[]{0, 1, 1});
        a.apps.put("com.example.notes", new int[]{0, 0, 0});
        // package -> {name, rating, noinstall, order, cautionsns}
        a.popular.put("com.example.chat", new String[]{"Chat", "1", "0", "2", "1"});
        a.popular.put("com.example.video", new String[]{"Video", "0", "0", "1", "0"});
        a.popular.put("com.example.game", new String[]{"Game", "1", "0", "3", "0"});
        a.popular.put("com.example.shop", new String[]{"Shop", "1", "0", "4", "0"});
        a.popular.put("com.example.hidden", new String[]{"Hidden", "1", "1", "5", "0"});
    }

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetTasks() {
        ShadowPausedAsyncTask.reset();
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private SharedPreferences prefs(String name) {
        return DeviceUtils.getNamedPrefs(app, name);
    }

    private String startedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    /** The popular apps arrive with the registration (MainActivity opens the list after device admin). */
    private PopularAppListActivity openList() {
        install("com.example.chat", "Chat Talk");
        install("com.example.video", "Video Player");
        install("com.example.game", "Game");
        app.saveSyncResults(app.registerManagement(new RegistrationRequest(), KEY).profiles);
        shadowOf(app).clearStartedServices();
        return Robolectric.buildActivity(PopularAppListActivity.class,
                new Intent(app, PopularAppListActivity.class)).setup().get();
    }

    private static void toggle(PopularAppListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.applist);
        list.getAdapter().getView(position, null, list).findViewById(R.id.applist_appitem_button).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void popularAppListSavesTheChoicesWhereTheFiltersReadThem() {
        PopularAppListActivity activity = openList();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.applist)).getAdapter();
        assertEquals(4, adapter.getCount());
        assertTrue(((AppRule) adapter.getItem(0)).getAppNames().contains("Video Player"));
        assertEquals("com.example.game", ((AppRule) adapter.getItem(2)).getPackageName());
        AppRule shop = (AppRule) adapter.getItem(3);
        assertFalse(shop.isEnabled());
        assertTrue(shop.isBlock());

        toggle(activity, 2);
        activity.processPositiveButton(null);
        idle();

        assertTrue(account.apps.containsKey("com.example.game"));
        assertTrue(account.blockedApps.containsAll(Arrays.asList("com.example.chat", "com.example.shop")));
        assertEquals("allow", prefs("SHARED_PREFS_APPS").getString("com.example.game", null));
        assertEquals("allow", prefs("SHARED_PREFS_APPS").getString("com.example.video", null));
        assertEquals("white_allow", prefs("SHARED_PREFS_APPS").getString("com.example.mail", null));
        assertEquals("warn", prefs("SHARED_PREFS_WARN_APPS").getString("com.example.video", null));
        assertEquals("reserve", prefs("SHARED_PREFS_RESERVE_APPS").getString("com.example.video", null));
        assertEquals(AppFilteringService.class.getName(), startedService());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void unblockingAnSnsAppAsksFirst() {
        PopularAppListActivity activity = openList();
        toggle(activity, 1);
        activity.processPositiveButton(null);
        AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.popular_applist_cautionsns), shadowOf(caution).getMessage().toString());
        assertFalse(account.apps.containsKey("com.example.chat"));

        caution.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(account.apps.containsKey("com.example.chat"));
        assertEquals("allow", prefs("SHARED_PREFS_APPS").getString("com.example.chat", null));
    }

    @Test
    public void serverErrorKeepsTheListAndBackCancels() {
        PopularAppListActivity activity = openList();
        toggle(activity, 2);
        server.failNext(503, "");
        activity.processPositiveButton(null);
        idle();
        assertEquals(app.getString(R.string.admin_login_error_maintenance),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        assertFalse(prefs("SHARED_PREFS_APPS").contains("com.example.game"));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void savingAnEmptyListFinishesTheScreen() {
        PopularAppListActivity activity = Robolectric.buildActivity(PopularAppListActivity.class,
                new Intent(app, PopularAppListActivity.class)).setup().get();
        activity.processPositiveButton(null);
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static Intent added(String pkg) {
        return new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
    }

    @Test
    public void newAppIsCheckedWithTheServerWhenChkAppIsMinusOne() {
        prefs("SHARED_PREFS_APP_SETTINGS").edit().putInt("ChkApp", -1).commit();
        server.chunked = "/manage/service/checkApp.php";
        account.apps.put("com.example.newapp", new int[]{1, 1, 0});
        install("com.example.newapp", "New App");
        shadowOf(app).clearStartedServices();

        new AppInstallReceiver().onReceive(app, added("com.example.newapp"));
        idle();
        assertEquals("New App", account.installedApps.get("com.example.newapp"));
        assertEquals(1, prefs("SHARED_PREFS_APP_SETTINGS").getInt("ChkApp", 0));
        assertEquals("white_allow", prefs("SHARED_PREFS_APPS").getString("com.example.newapp", null));
        assertEquals("warn", prefs("SHARED_PREFS_WARN_APPS").getString("com.example.newapp", null));
        assertEquals(AppFilteringService.class.getName(), startedService());
    }

    @Test
    public void newAppIsAllowedWhenChkAppIsZeroElseBlocked() {
        prefs("SHARED_PREFS_APP_SETTINGS").edit().putInt("ChkApp", 0).commit();
        new AppInstallReceiver().onReceive(app, added("com.example.free"));
        assertEquals("allow", prefs("SHARED_PREFS_APPS").getString("com.example.free", null));

        prefs("SHARED_PREFS_APP_SETTINGS").edit().putInt("ChkApp", 1).commit();
        new AppInstallReceiver().onReceive(app, added("com.example.mail"));
        assertFalse(prefs("SHARED_PREFS_APPS").contains("com.example.mail"));
    }

    @Test
    public void ownUpdateRefetchesTheRulesAndResendsTheRegistrationId() throws InterruptedException {
        prefs("SHARED_PREFS_REGID").edit().putString("REGID", "reg-1").commit();
        account.apps.put("com.example.game", new int[3]);
        shadowOf(app).clearStartedServices();

        new AppInstallReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        for (int i = 0; i < 100 && !"reg-1".equals(account.registrationId); i++) {
            Thread.sleep(100);
        }
        assertEquals("reg-1", account.registrationId);
        assertEquals("allow", prefs("SHARED_PREFS_APPS").getString("com.example.game", null));
        assertEquals(AppFilteringService.class.getName(), startedService());
    }

    @Test
    public void usageIsRecordedAndUploadedOnSendStats() throws InterruptedException {
        shadowOf(app).grantPermissions("android.permission.REAL_GET_TASKS");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = task.baseActivity = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        ServiceController<AppFilteringService> watch = Robolectric.buildService(AppFilteringService.class).create();
        Thread.sleep(1500);
        watch.destroy();
        app.recordVisit("http://kids.example/");

        FSPushNotificationService push = Robolectric.buildService(FSPushNotificationService.class).create().get();
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "sendStats")));
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String today = day.format(app.getServerTime());
        assertTrue(account.stats.contains(today + " web http://kids.example/ 1"));
        assertTrue(account.stats.toString(), account.stats.get(1).startsWith(today + " app com.example.notes "));
    }
}
