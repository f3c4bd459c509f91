package jp.jalnoren.familysmile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.jalnoren.familysmile.appwatch.DataSaverGuideActivity;
import standin.StandInServer;
import support.DeviceUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, the push token, the background services and the receivers. */
public class PushAndServicesTest extends RegisteredDevice {
    static final String ALARMS = AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED;

    @Rule
    public final ExternalResource thisTestsApp = new ExternalResource() {
        @Override
        protected void before() {
            // AuthServiceController outlives a test's Application: bind it (and ConnectivityReceiver) to this test's one
            ReflectionHelpers.setStaticField(AuthServiceController.class, "instance", null);
            AuthServiceController.getInstance(RuntimeEnvironment.getApplication());
        }
    };

    @Override
    protected void seed(StandInServer.Account account) {
        account.apps.put("com.example.game", new int[3]);
    }

    SharedPreferences prefs(String name) {
        return DeviceUtils.getNamedPrefs(app, name);
    }

    /** The services started since the last call, as "Class flags [action]" */
    List<String> started() {
        List<String> list = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            list.add(i.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + i.getFlags()
                    + (i.getAction() == null ? "" : " " + i.getAction()));
        }
        return list;
    }

    void push(String message) {
        FSPushNotificationService service = Robolectric.buildService(FSPushNotificationService.class).create().get();
        started();
        service.onMessageReceived(new RemoteMessage(Map.of("message", message)));
    }

    void broadcast(String action) {
        started();
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    /** Runs AuthenticationService with the next started service's intent; returns its action. */
    String authenticate() {
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AuthenticationService.class, intent).create().get().onHandleIntent(intent);
        return intent.getAction();
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Runs the step and waits for the threads it started. */
    void andWait(Runnable step) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        step.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(5000);
            }
        }
    }

    @Test
    public void getAllRuleSavesTheChangedRulesAndRestartsTheFilters() {
        account.apps.put("com.example.chat", new int[3]);
        account.blockUrls.add("http://bad.example/");
        push("getAllRule");
        assertEquals("allow", prefs("SHARED_PREFS_APPS").getString("com.example.chat", null));
        assertEquals(Set.of("http://bad.example/"), prefs("SHARED_PREFS_URL_SETTINGS").getStringSet("Restrains", null));
        assertEquals(List.of("AppFilteringService 1", "FSAccessibilityService 1"), started());
    }

    @Test
    public void getAppSavesTheAppsAndRestartsTheAppFilter() {
        account.apps.put("com.example.chat", new int[3]);
        push("getApp");
        assertEquals("allow", prefs("SHARED_PREFS_APPS").getString("com.example.chat", null));
        assertEquals(List.of("AppFilteringService 1", "FSAccessibilityService 0"), started());
    }

    @Test
    public void getUrlSavesTheUrlRules() {
        account.blockUrls.add("http://bad.example/");
        push("getUrl");
        assertEquals(Set.of("http://bad.example/"), prefs("SHARED_PREFS_URL_SETTINGS").getStringSet("Restrains", null));
        assertEquals(List.of(), started());
    }

    @Test
    public void getScheduleBlocksTheAppsInTheNewHoursAndRestartsTheFilters() {
        Map<Integer, String> always = new HashMap<>();
        for (int week = 1; week <= 7; week++) {
            always.put(week, "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23");
        }
        account.schedules.put("appli", always);
        assertFalse(app.getAppBlockState().first);
        push("getSchedule");
        assertTrue(app.getAppBlockState().first);
        assertEquals(List.of("AppFilteringService 1", "FSAccessibilityService 1"), started());
    }

    @Test
    public void sendAppUploadsTheInstalledApps() {
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), chat);
        push("sendApp");
        assertEquals("Chat", account.installedApps.get("com.example.chat"));
    }

    @Test
    public void initAppWipesTheDeviceAndItsNotificationTellsTheBrowser() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        push("initApp");
        assertTrue(AccountStore.getInstance().isAuthRequired());
        assertEquals(Map.of(), prefs("SHARED_PREFS_APPS").getAll());
        main.newIntent(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        assertEquals(app.getString(R.string.subscribe_msg_unreg_succeeded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void anUnknownMessageChangesNothing() {
        account.apps.put("com.example.chat", new int[3]);
        push("getRules");
        assertFalse(prefs("SHARED_PREFS_APPS").contains("com.example.chat"));
        assertEquals(List.of(), started());
    }

    @Test
    public void theTokenIsStoredOnceTheServerAcceptedIt() throws Exception {
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class).create().get();
        server.failNext(500, "");
        andWait(() -> service.onHandleIntent(null));
        assertEquals("", app.getRegId());
        andWait(() -> service.onHandleIntent(null));
        assertNotNull(account.registrationId);
        assertEquals(account.registrationId, app.getRegId());
    }

    @Test
    public void droppedMessagesAndABootAfterAFailedTokenRequestRegisterTheTokenAgain() {
        Robolectric.buildService(FSPushNotificationService.class).create().get().onDeletedMessages();
        assertEquals(List.of("RegistrationIntentService 0"), started());
        prefs("SHARED_PREFS_REGID").edit().putBoolean("get_token_after_boot_completed", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(List.of("RegistrationIntentService 0"), started());
        assertFalse(prefs("SHARED_PREFS_REGID").getBoolean("get_token_after_boot_completed", true));
    }

    @Test
    public void bootRestartsTheFilterAndTheFirstLicenceCheckFetchesTheRulesAndShowsTheSchedule() {
        broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        assertEquals(List.of("AppFilteringService 4"), started());
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(List.of(), started());
        assertFalse(prefs("SHARED_PREFS_REGID").getBoolean("is_directboot_mode", true));
        account.apps.put("com.example.chat", new int[3]);
        AuthServiceController.requireInstance().startMonitoring();
        assertEquals("start", authenticate());
        assertEquals(3, app.getLicenseState());
        assertEquals("allow", prefs("SHARED_PREFS_APPS").getString("com.example.chat", null));
        assertEquals(List.of("FSAccessibilityService 8"), started());
    }

    @Test
    public void remoteInitialisationDuringDirectBootWaitsForTheBoot() {
        broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        push("initApp");
        assertFalse(AccountStore.getInstance().isAuthRequired());
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(AccountStore.getInstance().isAuthRequired());
        assertEquals(1, notifications().size());
    }

    @Test
    public void licenceFollowsTheSubscriberInfoAndAFailedCheckRunsAgainWithTheNetwork() {
        account.paid = false;
        AuthServiceController.requireInstance().startResetNew();
        assertEquals("reset_new", authenticate());
        assertEquals(4, app.getLicenseState());
        server.failNext(503, "");
        AuthServiceController.requireInstance().startBilling();
        assertEquals("billing", authenticate());
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(List.of("AuthenticationService 0 billing"), started());
    }

    @Test
    public void foregroundServiceNotifiesSchedulesItsRestartAndRelaysItsCommands() {
        Intent intent = new Intent(app, AnshinFilterForegroundService.class).addFlags(1 | 2 | 4 | 0x10 | 0x20)
                .putExtra("appFlags", 4).putExtra("accessibilityFlag", 1).putExtra("authenticationAction", "billing");
        ServiceController<AnshinFilterForegroundService> service = Robolectric.buildService(AnshinFilterForegroundService.class, intent).create();
        assertEquals("Foreground_Channel", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        jobs.cancelAll();
        started();
        service.startCommand(0, 1);
        assertNotNull(jobs.getPendingJob(1));
        assertEquals(List.of("AnshinFilterForegroundService$RestartJobService 0", "AppFilteringService 4", "FSAccessibilityService 1",
                "AuthenticationService 0 billing", "RegistrationIntentService 0"), started());
    }

    @Test
    public void restartJobRestartsTheForegroundService() {
        assertTrue(Robolectric.buildService(AnshinFilterForegroundService.RestartJobService.class).create().get().onStartJob(null));
        assertEquals(List.of("AnshinFilterForegroundService 1"), started());
    }

    @Test
    public void unlockingTheScreenRearmsTheAppFilter() {
        // Android 8+ delivers USER_PRESENT only to receivers registered at run time (Robolectric to the manifest's too)
        app.unregisterReceiver(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).get(0));
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals(List.of("AppFilteringService 4"), started());
    }

    @Test
    public void allowingExactAlarmsChecksTheLicenceAndRestartsTheFilters() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        broadcast(ALARMS);
        assertEquals("billing", authenticate());
        assertEquals(List.of("AppFilteringService 4"), started());
        broadcast(ALARMS);
        assertEquals(List.of("AuthenticationService 0 reset_new", "AppFilteringService 1", "FSAccessibilityService 1"), started());
    }

    @Test
    public void dataSaverPostsTheGuideNotificationAndWithdrawsIt() {
        FamilySmile.registerDataSaverReceiver(app);
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        network.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        broadcast(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        assertEquals(DataSaverGuideActivity.class.getName(),
                shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        network.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        broadcast(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        assertEquals(List.of(), notifications());
    }

    @Test
    public void aStoppedDeviceStartsNoService() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // no contract status stored (suspended), then not registered at all (unsubscribed)
        for (Runnable stop : List.<Runnable>of(() -> DeviceUtils.getDefaultPrefs(app).edit().remove("contract_status").commit(),
                () -> AccountStore.getInstance().clear())) {
            stop.run();
            assertTrue(AccountStore.getInstance().isStopped());
            for (String action : List.of(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT, ALARMS)) {
                broadcast(action);
                assertEquals(action, List.of(), started());
            }
            Robolectric.buildService(FSPushNotificationService.class).create().get().onDeletedMessages();
            assertFalse(Robolectric.buildService(AnshinFilterForegroundService.RestartJobService.class).create().get().onStartJob(null));
            assertEquals(List.of(), started());
        }
    }
}
