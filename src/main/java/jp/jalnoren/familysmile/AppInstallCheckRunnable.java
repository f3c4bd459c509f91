/*
 * Builds a registration request from the stored account and device ids and fetches all filtering
 * rules with the affiliate key. Only when that result succeeds does it save the returned profiles
 * and start monitoring services. Which services start depends on permission and API level. It then
 * refreshes the UI, reschedules, and sends the registration id. Any other outcome skips every one
 * of these steps.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.content.Intent;

import app.filter.FilterState;
import app.filter.RegistrationRequest;
import jp.jalnoren.familysmile.appwatch.AppFilteringService;
import jp.jalnoren.familysmile.appwatch.FSAccessibilityService;
import support.DeviceUtils;

/**
 * アプリのインストール検知時に管理情報を取得し、
 * フィルタリング用のサービスを起動する
 *
 */
final class AppInstallCheckRunnable implements Runnable {

    final AppInstallReceiver receiver;
    final Context context;

    AppInstallCheckRunnable(AppInstallReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public final void run() {
        final RegistrationRequest request = new RegistrationRequest();
        request.accountId = AccountStore.getInstance().getAccountId();
        request.deviceId  = AccountStore.getInstance().getDeviceId();

        final FilterState response = receiver.app.fetchAllRules(request, AccountStore.getInstance().getAffiliateKey());
        // Both the success flag and response code 200 are required; a failed or non-200 result
        // leaves saved rules, services, UI and schedule untouched.
        if (response.success && 200 == response.responseCode) {
            receiver.app.saveSyncResults(response.profiles);

            // Three branches: with the real-tasks permission only AppFilteringService starts; on
            // API 26 through 32 a foreground service starts; below 26 or from 33 on both services
            // are started.
            if (DeviceUtils.hasRealTasksPermission(context)) {
                final Intent serviceIntent = new Intent(receiver.app, AppFilteringService.class);
                // setFlags replaces any flags already on the intent, and addFlags then ORs the
                // second value into them.
                serviceIntent.setFlags(1);
                serviceIntent.addFlags(64);
                context.startService(serviceIntent);
            } else if (DeviceUtils.isApi26OrLater() && !DeviceUtils.isApi33OrLater()) {
                // When the account is stopped nothing is started on this path, but the refresh,
                // reschedule and registration-id steps below still run.
                if (!AccountStore.getInstance().isStopped()) {
                    final Intent serviceIntent = new Intent(receiver.app, AnshinFilterForegroundService.class);
                    serviceIntent.addFlags(2);
                    serviceIntent.putExtra("appFlags", 1);
                    serviceIntent.addFlags(4);
                    serviceIntent.putExtra("accessibilityFlag", 1);
                    receiver.app.startForegroundService(serviceIntent);
                }
            } else {
                // A failure starting either service is swallowed; if the first start throws, the
                // accessibility service is not attempted, and the steps below still run.
                try {
                    final Intent serviceIntent = new Intent(receiver.app, AppFilteringService.class);
                    serviceIntent.addFlags(1);
                    receiver.app.startService(serviceIntent);

                    final Intent accessibilityIntent = new Intent(receiver.app, FSAccessibilityService.class);
                    accessibilityIntent.addFlags(1);
                    receiver.app.startService(accessibilityIntent);
                } catch (final Throwable ignore) {
                    // 起動失敗は無視する
                }
            }

            // Reached after any of the three branches, including the ones that started no service.
            receiver.app.refreshUi();
            receiver.app.reschedule();
            FamilySmile.sendRegistrationId(receiver.app.getRegId());
        }
    }
}
