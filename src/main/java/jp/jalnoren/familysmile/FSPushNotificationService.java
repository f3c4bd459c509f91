/*
 * Receives Firebase data messages whose "message" value names a command and acts on it. It can
 * sync all rules, the app list, URL settings or the schedule from the server through FamilySmile,
 * upload the app list or stats, or re-initialize the device. After a successful sync of all rules
 * or of the schedule, it restarts the filtering services that suit the device
 * (AppFilteringService, FSAccessibilityService or the foreground service), then refreshes the UI
 * and reschedules. AccountStore supplies the account, device and server values, and its stopped
 * state keeps the foreground service from starting. When Firebase drops pending messages,
 * onDeletedMessages restarts either the foreground service or token registration.
 */
package jp.jalnoren.familysmile;

import android.content.Intent;
import android.util.Log;

import app.filter.AppListRequest;
import app.filter.FilterKind;
import app.filter.FilterState;
import app.filter.FilterXmlCodec;
import app.filter.RegistrationRequest;
import app.filter.SettingsClient;
import app.filter.RuleFetchRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.jalnoren.familysmile.appwatch.AppFilteringService;
import jp.jalnoren.familysmile.appwatch.FSAccessibilityService;
import support.DeviceUtils;

public class FSPushNotificationService extends FirebaseMessagingService {
    public FSPushNotificationService() {
        super();
    }

    @Override
    public final void onDeletedMessages() {
        // Nothing is restarted once the account is stopped. The foreground service is started only
        // when the real-tasks permission is missing, isApi26OrLater is true and isApi33OrLater is
        // false; every other case re-runs token registration instead.
        if (!AccountStore.getInstance().isStopped()) {
            if (!DeviceUtils.hasRealTasksPermission(this) && DeviceUtils.isApi26OrLater() && !DeviceUtils.isApi33OrLater()) {
                Intent intent = new Intent(this, AnshinFilterForegroundService.class);
                intent.addFlags(32);
                startForegroundService(intent);
            } else {
                // Any Throwable from startService is swallowed, so a failed start ends this
                // callback silently.
                try {
                    startService(new Intent(this, RegistrationIntentService.class));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Map<String, String> map = message.getData();
        // Messages with no data payload, or with a missing or empty "message" entry, are ignored.
        if (map.size() <= 0)
            return;

        String data = map.get("message");
        if (data == null || data.equals(""))
            return;

        FamilySmile familySmile = (FamilySmile)getApplicationContext();
        // Set only by the getAllRule and getSchedule branches, and always together with intent, so
        // the block after the if chain can use intent without a null check.
        boolean start_service = false;
        Intent i;
        Intent intent = null;

        if ("getAllRule".equals(data)) {
            RegistrationRequest request = new RegistrationRequest();
            request.accountId = AccountStore.getInstance().getAccountId();
            request.termId = AccountStore.getInstance().getDeviceId();

            // A failed call or any response code other than 200 returns at once, leaving the saved
            // rules, running services, UI and schedule unchanged.
            FilterState state = familySmile.fetchAllRules(request, AccountStore.getInstance().getAffiliateKey());
            if (!state.success || 200 != state.responseCode) {
                return;
            }
            familySmile.saveSyncResults(state.profiles);
            // Service choice: with the real-tasks permission, only AppFilteringService is started.
            // Outside the window where isApi26OrLater is true and isApi33OrLater false,
            // AppFilteringService and FSAccessibilityService are started directly. Inside that
            // window the foreground service is left to the start_service block, unless the account
            // is stopped.
            if (DeviceUtils.hasRealTasksPermission(getApplicationContext())) {
                i = new Intent(familySmile, AppFilteringService.class);
                i.setFlags(1);
                i.addFlags(64);
                startService(i);
            } else if (!DeviceUtils.isApi26OrLater() || DeviceUtils.isApi33OrLater()) {
                try {
                    i = new Intent(familySmile, AppFilteringService.class);
                    i.addFlags(1);
                    startService(i);
                    intent = new Intent(familySmile, FSAccessibilityService.class);
                    intent.addFlags(1);
                    startService(intent);
                } catch (Throwable ignored) {
                }
            } else if (!AccountStore.getInstance().isStopped()){
                intent = new Intent(familySmile, AnshinFilterForegroundService.class);
                start_service = true;
            }
        } else if ("getApp".equals(data)) {
            RuleFetchRequest request = new RuleFetchRequest();
            request.accountId = AccountStore.getInstance().getAccountId();

            FilterState state = familySmile.fetchAppList(request);
            if (!state.success || 200 != state.responseCode) {
                return;
            }
            // Unlike getAllRule, this branch starts the foreground service itself and returns, so
            // refreshUi and reschedule are not run after an app-list sync.
            familySmile.saveSyncResult(state.settings);
            if (DeviceUtils.hasRealTasksPermission(getApplicationContext())) {
                i = new Intent(familySmile, AppFilteringService.class);
                i.setFlags(1);
                startService(i);
            } else if (DeviceUtils.isApi26OrLater() && !DeviceUtils.isApi33OrLater()) {
                if (!AccountStore.getInstance().isStopped()) {
                    intent = new Intent(familySmile, AnshinFilterForegroundService.class);
                    intent.addFlags(2);
                    intent.putExtra("appFlags", 1);
                    intent.addFlags(4);
                    startForegroundService(intent);
                }
            } else {
                try {
                    i = new Intent(familySmile, AppFilteringService.class);
                    i.addFlags(1);
                    startService(i);
                    startService(new Intent(familySmile, FSAccessibilityService.class));
                } catch (Throwable ignored) {
                }
            }
            return;
        } else if ("getUrl".equals(data)) {
            RuleFetchRequest request = new RuleFetchRequest();
            request.accountId = AccountStore.getInstance().getAccountId();

            FilterState state = familySmile.fetchUrlSettings(request);
            // URL settings are saved only on success. Either way no service is restarted and the
            // UI is not refreshed.
            if (state.success && 200 == state.responseCode) {
                familySmile.saveSyncResult(state.settings);
            }
            return;
        } else if ("getSchedule".equals(data)) {
            RuleFetchRequest request = new RuleFetchRequest();
            request.accountId = AccountStore.getInstance().getAccountId();

            FilterState state = familySmile.fetchSchedule(request);
            if (!state.success || 200 != state.responseCode) {
                return;
            }
            familySmile.saveSyncResult(state.settings);

            // Uses the same service selection as getAllRule, so a schedule change also reaches the
            // UI refresh and reschedule below.
            if (DeviceUtils.hasRealTasksPermission(getApplicationContext())) {
                i = new Intent(familySmile, AppFilteringService.class);
                i.setFlags(1);
                i.addFlags(64);
                startService(i);
            } else if (!DeviceUtils.isApi26OrLater() || DeviceUtils.isApi33OrLater()) {
                try {
                    i = new Intent(familySmile, AppFilteringService.class);
                    i.addFlags(1);
                    startService(i);
                    intent = new Intent(familySmile, FSAccessibilityService.class);
                    intent.addFlags(1);
                    startService(intent);
                } catch (Throwable ignored) {
                }
            } else if (!AccountStore.getInstance().isStopped()){
                intent = new Intent(familySmile, AnshinFilterForegroundService.class);
                start_service = true;
            }

        } else if ("sendApp".equals(data)) {
            AppListRequest request = new AppListRequest();
            request.accountId = AccountStore.getInstance().getAccountId();

            // The endpoint is the stored server URL with the sendApp path appended. The request
            // carries the installed and reserved app lists, and the value returned by fetch is not
            // used.
            SettingsClient client = new FilterXmlCodec(
                        AccountStore.getInstance().getServerUrl() + "/manage/service/sendApp.php", FilterKind.APP,0);

            request.apps = familySmile.getAppList();
            request.reserveApps = familySmile.getReservedApps();
            client.fetch(request);
            return;
        } else if ("sendStats".equals(data)) {
            // Stats are uploaded only when some are pending.
            if (familySmile.hasStats())
                familySmile.sendStats();
            return;
        } else if ("initApp".equals(data)) {
            DeviceUtils.handleInitialization(getApplicationContext());
            return;
        } else {
            // Unrecognised commands are logged with their raw value and otherwise ignored.
            Log.i("NS_FamilySmile", "Unknown Message received" + data);
            return;
        }

        // Start the foreground filter service when the rules were applied without it running
        if (start_service) {
            intent.addFlags(2);
            intent.putExtra("appFlags", 1);
            intent.addFlags(4);
            intent.putExtra("accessibilityFlag", 1);
            startForegroundService(intent);
        }

        // Reached only from getAllRule and getSchedule after a successful sync, even when no
        // service was started.
        familySmile.refreshUi();
        familySmile.reschedule();
    }
}
