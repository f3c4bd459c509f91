/*
 * Handles two broadcasts: a package being added and this app's own package being replaced. For an
 * added package, the ChkApp value in SHARED_PREFS_APP_SETTINGS picks the path. -1 passes the
 * package name to AppCheckTask, 0 registers an unknown package as "allow" in SHARED_PREFS_APPS,
 * and any other value removes a registered package. Each change then starts the filtering
 * services. On replacement, the Hash entry of three settings stores is removed and
 * AppInstallCheckRunnable runs on a new thread.
 */
package jp.jalnoren.familysmile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;

import jp.jalnoren.familysmile.appwatch.AppFilteringService;
import jp.jalnoren.familysmile.appwatch.FSAccessibilityService;
import support.DeviceUtils;

public class AppInstallReceiver extends BroadcastReceiver {
	FamilySmile app;

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// インストールされていたら

			app = (FamilySmile)context.getApplicationContext();
			// For package broadcasts the data URI has the form package:<name>, so the
			// scheme-specific part is the package name.
			String packageName = intent.getData().getSchemeSpecificPart();

			// The default of 1 sends an unset preference down the removal branch.
			int checkOnResume = DeviceUtils.getNamedPrefs(app.getApplicationContext(), "SHARED_PREFS_APP_SETTINGS").getInt("ChkApp", 1);
			if (checkOnResume == -1) {
				new AppCheckTask(this, context).execute(packageName);
			} else {
				// A stopped account skips registration and removal, but not the -1 path above.
				if (AccountStore.getInstance().isStopped()) {
					return;
				}

				SharedPreferences prefs = DeviceUtils.getNamedPrefs(app.getApplicationContext(), "SHARED_PREFS_APPS");
				if (checkOnResume == 0) {
					if (!prefs.contains(packageName)) {
						// 未登録のアプリを許可として登録します。
						SharedPreferences.Editor e = prefs.edit();
						e.putString(packageName, "allow");
						// commit writes at once, so the entry is stored before the services below
						// are started.
						e.commit();

						// フィルタリングサービスを起動します。
						if (DeviceUtils.hasRealTasksPermission(context)) {
							Intent intent1 = new Intent(app, AppFilteringService.class);
							intent1.setFlags(1);
							app.startService(intent1);
						} else if (DeviceUtils.isApi26OrLater() && !DeviceUtils.isApi33OrLater()) {
							if (!AccountStore.getInstance().isStopped()) {
								Intent intent1 = new Intent(app, AnshinFilterForegroundService.class);
								intent1.addFlags(2);
								intent1.putExtra("appFlags", 1);
								intent1.addFlags(4);
								app.startForegroundService(intent1);
							}
						} else {
							try {
								Intent intent1 = new Intent(app, AppFilteringService.class);
								intent1.addFlags(1);
								app.startService(intent1);
								Intent intent2 = new Intent(app, FSAccessibilityService.class);
								app.startService(intent2);
							} catch (Throwable oops) {
								// 起動できない場合は無視します。
							}
						}
					}
				} else {
					// Runs the same start sequence as the registration branch, but only when the
					// package had been registered.
					if (prefs.contains(packageName)) {
						// 登録済みのアプリを削除します。
						SharedPreferences.Editor e = prefs.edit();
						e.remove(packageName);
						e.commit();

						// フィルタリングサービスを起動します。
						if (DeviceUtils.hasRealTasksPermission(context)) {
							Intent intent1 = new Intent(app, AppFilteringService.class);
							intent1.setFlags(1);
							app.startService(intent1);
						} else if (DeviceUtils.isApi26OrLater() && !DeviceUtils.isApi33OrLater()) {
							if (!AccountStore.getInstance().isStopped()) {
								Intent intent1 = new Intent(app, AnshinFilterForegroundService.class);
								intent1.addFlags(2);
								intent1.putExtra("appFlags", 1);
								intent1.addFlags(4);
								app.startForegroundService(intent1);
							}
						} else {
							try {
								Intent intent1 = new Intent(app, AppFilteringService.class);
								intent1.addFlags(1);
								app.startService(intent1);
								Intent intent2 = new Intent(app, FSAccessibilityService.class);
								app.startService(intent2);
							} catch (Throwable oops) {
								// 起動できない場合は無視します。
							}
						}
					}
				}
			}
		} else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			// アップデート時
			app = (FamilySmile)context.getApplicationContext();
			// Each of the three settings stores loses its Hash entry. commit writes at once, so
			// the removals are stored before the check thread starts.
			for (String name : Arrays.asList("SHARED_PREFS_APP_SETTINGS", "SHARED_PREFS_URL_SETTINGS", "SHARED_PREFS_SCHEDULE_SETTINGS")) {
				SharedPreferences.Editor e = DeviceUtils.getNamedPrefs(app, name).edit();
				e.remove("Hash");
				e.commit();
			}
			new Thread(new AppInstallCheckRunnable(this, context)).start();
		}
	}
}
