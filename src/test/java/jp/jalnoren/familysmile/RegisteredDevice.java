package jp.jalnoren.familysmile;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import app.filter.RegistrationRequest;
import filter.model.FilterRequest;
import standin.StandInServer;
import support.DeviceUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * A device past the first start, prepared the way the app stores it: terms agreed, permissions granted, the
 * stand-in's account T100 registered and paid, its rules saved (ResetConfirmListener's path), device admin on,
 * the licence checked. Subclasses seed the account's rules in {@link #seed}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RegisteredDevice {
    static final String TERM_ID = "T100", KEY = "key-T100";

    protected StandInServer server;
    protected StandInServer.Account account;
    protected FamilySmile app;

    /** Fills the account's rules on the stand-in before the device fetches them. */
    protected void seed(StandInServer.Account account) {
    }

    @Before
    public void register() throws IOException {
        server = new StandInServer(0);
        System.setProperty(FilterRequest.SERVER_SETTING, server.url());
        account = server.account(TERM_ID);
        account.affiliateKey = KEY;
        account.registered = true;
        server.markPaid(TERM_ID);
        seed(account);

        app = (FamilySmile) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        DeviceUtils.getNamedPrefs(app, "SHARED_PREFS_PERMISSION").edit().putBoolean("permFlg", true).commit();
        AccountStore.getInstance().setContractStatus("0");
        app.saveSubscription(TERM_ID, KEY, server.url(), app.fetchAllRules(new RegistrationRequest(), KEY).profiles, null);
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, FSDeviceAdminReceiver.class));
        app.setBillingPhase(BillingPhase.PHASE_DONE);
    }

    @After
    public void stopServer() {
        System.clearProperty(FilterRequest.SERVER_SETTING);
        server.stop();
    }
}
