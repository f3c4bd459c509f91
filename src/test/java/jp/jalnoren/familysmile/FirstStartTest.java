package jp.jalnoren.familysmile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

import filter.model.FilterRequest;
import jp.jalnoren.familysmile.popularapp.PopularAppListActivity;
import standin.StandInServer;
import support.DeviceUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The first start as a new user meets it: terms, permissions, sign-in, purchase check, registration, push token, device admin. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    static final String PHONE = "09012345678", NUMBERS = Manifest.permission.READ_PHONE_NUMBERS,
            NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;

    StandInServer server;
    StandInServer.Account account;
    FamilySmile app;

    @Before
    public void startServer() throws IOException {
        server = new StandInServer(0);
        System.setProperty(FilterRequest.SERVER_SETTING, server.url());
        account = server.account("T100");
        account.phone = PHONE;
        app = (FamilySmile) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        System.clearProperty(FilterRequest.SERVER_SETTING);
        server.stop();
    }

    /** Polls, idling the main thread, until a background task's result shows. */
    static <T> T until(Supplier<T> result) {
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper();
            T value = result.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("no result");
        return null;
    }

    static AlertDialog dialogAfter(AlertDialog previous) {
        return until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != previous && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
        });
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the app's permission request the way the system hands the answer back. */
    static void answer(MainActivity main, String permission, boolean granted) {
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, asked.requestedPermissions);
        if (granted) {
            shadowOf(main.getApplication()).grantPermissions(permission);
        }
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? 0 : -1}));
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static String started(IntentForResult next) {
        return next.intent.getComponent().getClassName();
    }

    /** Terms agreed as PermissionClickListener stores them; the given permissions granted. */
    MainActivity start(String... granted) {
        DeviceUtils.getNamedPrefs(app, "SHARED_PREFS_PERMISSION").edit().putBoolean("permFlg", true)
                .putBoolean("requestNotificationsFlag", true).commit();
        shadowOf(app).grantPermissions(granted);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    SelectAuthenticationActivity selection(MainActivity main) {
        IntentForResult next;
        do { // past the system's permission dialogs
            next = shadowOf(main).getNextStartedActivityForResult();
        } while (next.intent.getComponent() == null);
        assertEquals(SelectAuthenticationActivity.class.getName(), started(next));
        assertEquals(8, next.requestCode);
        return Robolectric.buildActivity(SelectAuthenticationActivity.class, next.intent).setup().get();
    }

    static void signIn(SelectAuthenticationActivity sel, String phone) {
        ((EditText) sel.findViewById(R.id.auth_tel_edit_phone_number)).setText(phone);
        sel.findViewById(R.id.button_tel_auth_exec).performClick();
    }

    MainActivity signedIn() {
        MainActivity main = start(NUMBERS, NOTIFICATIONS);
        SelectAuthenticationActivity sel = selection(main);
        signIn(sel, PHONE);
        until(sel::isFinishing);
        Intent result = shadowOf(sel).getResultIntent();
        assertEquals("tel", result.getStringExtra("authtype"));
        assertEquals("T100", result.getStringExtra("termid"));
        shadowOf(main).receiveResult(new Intent(main, SelectAuthenticationActivity.class), Activity.RESULT_OK, result);
        return main;
    }

    @Test
    public void termsDeclineOrLoadErrorEndTheAppAndBackShowsThemAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent terms = shadowOf(main).getNextStartedActivityForResult().intent;
        AppPrivacyPolicyActivity policy = Robolectric.buildActivity(AppPrivacyPolicyActivity.class, terms).setup().get();
        policy.onBackPressed();
        shadowOf(main).receiveResult(terms, shadowOf(policy).getResultCode(), null);
        assertEquals(AppPrivacyPolicyActivity.class.getName(), started(shadowOf(main).getNextStartedActivityForResult()));

        policy = Robolectric.buildActivity(AppPrivacyPolicyActivity.class, terms).setup().get();
        policy.findViewById(R.id.button_decline).performClick();
        assertEquals(99, shadowOf(policy).getResultCode());

        policy = Robolectric.buildActivity(AppPrivacyPolicyActivity.class, terms).setup().get();
        WebView page = policy.webView;
        shadowOf(page).getWebViewClient().onReceivedError(page, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> false), null);
        click(policy.errorDialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(99, shadowOf(policy).getResultCode());
        assertFalse(main.isFinishing());
        shadowOf(main).receiveResult(terms, 99, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void grantedPermissionsLeadToTheSignInSelection() {
        MainActivity main = start();
        answer(main, NUMBERS, true);
        answer(main, NOTIFICATIONS, true);
        selection(main);
    }

    @Test
    public void refusedPhonePermissionEndsTheAppRefusedNotificationsStillSignIn() {
        MainActivity main = start();
        answer(main, NUMBERS, false);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        main = start(NUMBERS);
        answer(main, NOTIFICATIONS, false);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        selection(main);
    }

    @Test
    public void unpaidPurchaseShowsRetryOrExitAndStaysOnTheSignInScreen() {
        MainActivity main = signedIn();
        AlertDialog retry = dialogAfter(null);
        assertEquals(main.getString(R.string.subscribe_cfm_failed_retry), message(retry));
        assertTrue(main.findViewById(R.id.layout_auth) != null);
        assertTrue(AccountStore.getInstance().isAuthRequired());
        click(retry, AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.subscribe_cfm_failed_retry), message(dialogAfter(retry)));
        assertFalse(main.isFinishing());
    }

    @Test
    public void phoneSignInErrorsAreShownOnTheSelectionScreen() {
        SelectAuthenticationActivity sel = selection(start(NUMBERS, NOTIFICATIONS));
        signIn(sel, "0901234");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sel.getString(R.string.auth_login_err_msg_invalid), message(shown));
        String sac = "/SAC/servlet/SacServlet", check = "/login/service/checkToken.php",
                reason = "<parameters><parameter><reason>%s</reason></parameter></parameters>";
        Object[][] cases = {{sac, 400, "", R.string.auth_station_err_msg_other}, {sac, 401, "", R.string.auth_station_err_msg_401},
                {sac, 403, "", R.string.auth_station_err_msg_403}, {sac, 503, "", R.string.auth_station_err_msg_other},
                {check, 500, String.format(reason, "invalid_token"), R.string.auth_login_err_msg_invalied_token},
                {check, 500, String.format(reason, "auth_failure"), R.string.auth_login_err_msg_auth_failure},
                {check, 503, "", R.string.auth_msg_failed_maintenance}};
        for (Object[] c : cases) {
            server.failNext((String) c[0], (Integer) c[1], (String) c[2]);
            signIn(sel, PHONE);
            shown = dialogAfter(shown);
            assertEquals(sel.getString((Integer) c[3]), message(shown));
            assertFalse(sel.isFinishing());
        }
    }

    @Test
    public void idSignInOpensTheTermIdPage() {
        MainActivity main = start(NUMBERS, NOTIFICATIONS);
        SelectAuthenticationActivity sel = selection(main);
        sel.findViewById(R.id.text_auid_auth).performClick();
        shadowOf(main).receiveResult(new Intent(main, SelectAuthenticationActivity.class), Activity.RESULT_OK,
                shadowOf(sel).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("https://sp.service.example/term_id_get.php?carrier=1",
                shadowOf(main.tabManager.getActiveWebView()).getLastLoadedUrl());
    }

    @Test
    public void paidAccountConsentsToLocationLogsInRegistersAndGoesOnToDeviceAdmin() {
        server.markPaid("T100");
        server.chunked = "/login/service/checkToken.php";
        account.preset = "JUNIOR";
        account.popular.put("com.example.chat", new String[]{"Chat", "1", "0", "1", "0"});
        MainActivity main = signedIn();
        IntentForResult consent = until(() -> shadowOf(main).getNextStartedActivityForResult());
        assertEquals(AcceptLocationActivity.class.getName(), started(consent));
        AcceptLocationActivity accept = Robolectric.buildActivity(AcceptLocationActivity.class, consent.intent).setup().get();
        accept.findViewById(R.id.button_accept).performClick();
        server.failNext("/manage/service/login.php", 500, "");
        shadowOf(main).receiveResult(consent.intent, shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());
        assertTrue(app.isLocationAccepted());
        AlertDialog failed = dialogAfter(null);
        assertEquals(main.getString(R.string.auth_cfm_failed_login), message(failed));
        click(failed, AlertDialog.BUTTON_POSITIVE);

        AlertDialog done = dialogAfter(failed);
        assertEquals(main.getString(R.string.auth_msg_succeeded), message(done));
        assertTrue(account.registered);
        click(done, AlertDialog.BUTTON_POSITIVE);
        AccountStore store = AccountStore.getInstance();
        assertEquals("T100", store.getAccountId());
        assertEquals(account.affiliateKey, store.getAffiliateKey());
        assertEquals(server.url(), store.getServerUrl());
        assertEquals("Automatic/JUNIOR", DeviceUtils.getNamedPrefs(app, "SHARED_PREFS_URL_SETTINGS").getString("Preset", ""));
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> "reset".equals(i.getAction())));
        Intent token = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> RegistrationIntentService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        Robolectric.buildService(RegistrationIntentService.class, token).create().get().onHandleIntent(token);
        until(() -> !app.getRegId().isEmpty());
        assertEquals(app.getRegId(), account.registrationId);

        IntentForResult admin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, FSDeviceAdminReceiver.class));
        shadowOf(main).receiveResult(admin.intent, Activity.RESULT_OK, null);
        assertEquals(PopularAppListActivity.class.getName(), started(shadowOf(main).getNextStartedActivityForResult()));
    }

    @Test
    public void deviceAdminRefusedEndsTheAppGrantedOpensTheBrowser() {
        AccountStore.getInstance().save("T100", "key-T100", server.url());
        MainActivity main = start(NUMBERS, NOTIFICATIONS);
        IntentForResult admin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());
        shadowOf(main).receiveResult(admin.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());

        MainActivity next = start();
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, FSDeviceAdminReceiver.class));
        shadowOf(next).receiveResult(shadowOf(next).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(AppSettings.getInstance().getHomepage(), until(() -> shadowOf(next.tabManager.getActiveWebView()).getLastLoadedUrl()));
        assertFalse(next.isFinishing());
    }

    @Test
    public void remoteInitialisationShowsTheUnregisteredNoticeAndLeaves() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AccountStore.getInstance().save("T100", "key-T100", server.url());
        DeviceUtils.handleInitialization(app);
        assertTrue(AccountStore.getInstance().isAuthRequired());
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        controller.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.subscribe_msg_unreg_succeeded), message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
    }
}
