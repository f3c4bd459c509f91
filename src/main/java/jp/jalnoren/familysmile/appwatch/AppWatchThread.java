/*
 * Polls the foreground task on its own thread, judges whether the app or settings screen in front
 * may stay, and keeps per-app usage time. While the top activity is unchanged, a pass only sleeps
 * 100 ms and adds usage. When it changes, the previous app's usage is saved and the new one runs
 * through a chain of checks (own apps, an active mode, unblocked activities, settings and
 * permission screens, then schedule block, warn list and allowed list) that may start a warning,
 * block or settings-redirect screen. Static flags on AppFilteringService are read here and cleared
 * as screens are handled. blockShown keeps an unchanged foreground under re-judgement until one of
 * the app's own screens reaches the front.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.jalnoren.familysmile.FamilySmile;
import jp.jalnoren.familysmile.MainActivity;
import rules.AppWarnStatus;
import rules.WatchLists;
import schedule.TimeBlockInfo;
import support.DeviceUtils;

public final class AppWatchThread extends Thread
{
	// アクティビティ監視サービス
	final AppFilteringService appService;

	// 動作継続条件
	volatile boolean running = true;

	/**
	 * Set by requestRecheck from other threads, hence volatile. Every path through run's filter
	 * block clears it again.
	 */
	private volatile boolean	recheckRequested			= false;		// 次回ループで前面アクティビティの再判定を強制する
	/**
	 * Set by each launch of a block or settings screen, and when an AppDataUsage screen is found
	 * opened from this app. It is cleared only when AppWatchBlockActivity, SettingsBlockActivity
	 * or DeviceSettingsActivity is seen in front.
	 */
	private boolean blockShown		= false;		// ブロック画面を出力した
	private KeyguardManager keyguardManager	= null;

	boolean trackUsage = true;
	private long usageMillis = 0;
	/**
	 * Names the app that usageMillis is credited to. It is separate from run's local lastPackage,
	 * which is used only to detect a changed foreground.
	 */
	private String lastPackage = null;

	// インスタンス生成
	protected AppWatchThread(AppFilteringService service)
	{
		this.appService = service;
		keyguardManager = (KeyguardManager)appService.getSystemService(Context.KEYGUARD_SERVICE);
	}

	/**
	 * 監視を停止する
	 */
	static void stopWatching(AppWatchThread thread)
	{
		thread.running = false;
	}

	/**
	 * 前面アクティビティの再判定を要求
	 */
	static void requestRecheck(AppWatchThread thread)
	{
		// The top task is read on the calling thread. When none can be read, the recheck is
		// requested anyway.
		ActivityManager.RunningTaskInfo taskInfo = thread.getTopTaskInfo();
		if(taskInfo != null) {
			String topPackage = taskInfo.topActivity.getPackageName();
			if("com.android.settings".equals(topPackage) || "com.lge.settings.easy".equals(topPackage)) {
				// 設定画面が前面の場合は再判定を要求しない
				return;
			}
		}
		thread.recheckRequested = true;
	}

	/**
	 * getShortClassName gives the relative form only for a class inside the activity's own
	 * package, and the full name otherwise, so three spellings are compared. Returns true after
	 * showing SettingsBlockActivity.
	 */
	private boolean handlePermissionScreen(ActivityManager.RunningTaskInfo topTaskInfo) {
		if ("com.android.packageinstaller.permission.ui.ManagePermissionsActivity".equals(
				topTaskInfo.topActivity.getShortClassName()) ||
			".permission.ui.ManagePermissionsActivity".equals(
				topTaskInfo.topActivity.getShortClassName()) ||
			"com.android.permissioncontroller.permission.ui.ManagePermissionsActivity".equals(
				topTaskInfo.topActivity.getShortClassName())) {
			launchSettingsBlock();
			return true;
		}
		return false;
	}

	/**
	 * True means run should stop judging this settings screen, false lets run go on to the
	 * permission and general app checks. The second argument is the package run judged on its
	 * previous pass, not the current top.
	 */
	private boolean handleSystemSettings(ActivityManager.RunningTaskInfo topTaskInfo, String topPackage) {
		// FallbackHome and the credential-confirmation screens below count as handled without
		// launching anything over them.
		if (".FallbackHome".equals(topTaskInfo.topActivity.getShortClassName())) {
			return true;
		}
		if (".password.ConfirmDeviceCredentialActivity".equals(
				topTaskInfo.topActivity.getShortClassName()) ||
			".ConfirmDeviceCredentialActivity".equals(
				topTaskInfo.topActivity.getShortClassName()) ||
			".password.ConfirmDeviceCredentialActivity$InternalActivity".equals(
				topTaskInfo.topActivity.getShortClassName()) ||
			".password.ConfirmLockPassword".equals(
				topTaskInfo.topActivity.getShortClassName()) ||
			".ConfirmLockPassword".equals(
				topTaskInfo.topActivity.getShortClassName()) ||
			".password.ConfirmLockPassword$InternalActivity".equals(
				topTaskInfo.topActivity.getShortClassName()) ||
			".password.ConfirmLockPattern".equals(
				topTaskInfo.topActivity.getShortClassName()) ||
			".ConfirmLockPattern".equals(
				topTaskInfo.topActivity.getShortClassName()) ||
			".password.ConfirmLockPattern$InternalActivity".equals(
				topTaskInfo.topActivity.getShortClassName())) {
			return true;
		}
		// Device-admin activation is not redirected; it goes through run's general checks.
		if (".DeviceAdminAdd".equals(topTaskInfo.topActivity.getShortClassName()) ||
			".applications.specialaccess.deviceadmin.DeviceAdminAdd".equals(
				topTaskInfo.topActivity.getShortClassName())) {
			return false;
		}
		boolean isAppDataUsage = ".datausage.AppDataUsageActivity".equals(
			topTaskInfo.topActivity.getShortClassName());
		if (isAppDataUsage && topTaskInfo.baseActivity != null && appService.getPackageName().equals(
				topTaskInfo.baseActivity.getPackageName())) {
			// 本アプリから起動されたAppDataUsageActivityの場合は、ブロック表示済みとして扱う
			blockShown = true;
			return false;
		}
		// Here the task's base is this app. On vendor-settings devices, listed screens are
		// redirected at once and any pending rescan is dropped.
		if (topTaskInfo.baseActivity != null && appService.getPackageName().equals(
				topTaskInfo.baseActivity.getPackageName())) {
			// 発端は本アプリの設定であるかさらにチェックする
			if (DeviceUtils.hasVendorSettings()) {
				if (WatchLists.blockedSettingsActivities.contains(topTaskInfo.topActivity.getShortClassName()) ||
					(DeviceUtils.isSamsungDevice() && DeviceUtils.isNewerSettingsUi()
					&& WatchLists.extendedBlockedActivities.contains(topTaskInfo.topActivity.getShortClassName()))) {
					AppFilteringService.clearRescan();
					launchDeviceSettings();
					return true;  // 警告メッセージを出さない
				}
				if (DeviceUtils.getDeviceModel().compareToIgnoreCase("LGV33") == 0 ||
					(DeviceUtils.isSamsungDevice() && !DeviceUtils.isNewerSettingsUi()) ||
					(Build.MANUFACTURER != null && "htc".equals(Build.MANUFACTURER.toLowerCase()))) {
					if (".SubSettings".equals(topTaskInfo.topActivity.getShortClassName())) {
						AppFilteringService.clearRescan();
						launchDeviceSettings();
						return true;  // 警告メッセージを出さない
					}
				}
			}
			if (!".appwatch.DeviceSettingsActivity".equals(
					topTaskInfo.baseActivity.getShortClassName())) {
				// DeviceSettingsActivityから開かれた設定でなければ続行させる
				return false;
			}
			// With a rescan pending, only the top-level .Settings screen is redirected; deeper
			// screens opened from DeviceSettingsActivity stay.
			if (AppFilteringService.pendingRescan) {
				// 設定起動直後のアクティビティは表示を切り替える
				if (".Settings".equals(topTaskInfo.topActivity.getShortClassName())) {
					AppFilteringService.clearRescan();
					launchDeviceSettings();
					return true;
				}
				return false;
			} else if (blockShown) {
				// ブロック表示済みの場合は処理済みとする
				return true;
			}
		}
		// Example with no rescan pending: arriving in settings from a launcher (previous package
		// not a settings package) redirects, while moving between settings screens with no block
		// shown returns false.
		if (!AppFilteringService.pendingRescan) {
			// 通常の監視実行
			if (blockShown || (!"com.android.settings".equals(topPackage) &&
					!"com.lge.settings.easy".equals(topPackage))) {
				launchDeviceSettings();
				return true;
			}
		} else {
			// 本アプリ発端、Bluetoothペアリング、端末メーカー独自項目以外は設定画面を切り替える
			if ((topTaskInfo.baseActivity == null || !appService.getPackageName().equals(
					topTaskInfo.baseActivity.getPackageName())) &&
				!".bluetooth.BluetoothPairingDialog".equals(
					topTaskInfo.topActivity.getShortClassName()) &&
				!isManufacturerSettingsActivity(topTaskInfo)) {
				AppFilteringService.clearRescan();
				launchDeviceSettings();
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the service, the task list or its top activity is missing, so callers may
	 * use topActivity directly.
	 */
	private ActivityManager.RunningTaskInfo getTopTaskInfo()
	{
		ActivityManager actman = (ActivityManager)appService.getSystemService(Context.ACTIVITY_SERVICE);
		if (actman == null) return null;
		List<ActivityManager.RunningTaskInfo> tlist = actman.getRunningTasks(1);
		if (tlist == null || tlist.size() <= 0 ||
			tlist.get(0).topActivity == null) return null;
		return tlist.get(0);
	}

	/**
	 * Scans up to ten recent tasks, excluded ones included, and returns the data URI of the first
	 * whose base intent resolves to com.android.browser. That URI may itself be null.
	 */
	private Uri getRecentBrowserUri() {
		ActivityManager actman = (ActivityManager)appService.getSystemService(Context.ACTIVITY_SERVICE);
		if (actman == null) return null;
		// 標準ブラウザで表示していたページを、スタックから取得
		List<ActivityManager.RecentTaskInfo> tlist = actman.getRecentTasks(
			10, ActivityManager.RECENT_WITH_EXCLUDED);
		if (tlist != null && tlist.size() > 0) {
			PackageManager manager = appService.getPackageManager();
			if (manager == null) return null;
			for (ActivityManager.RecentTaskInfo tinfo : tlist) {
				if (tinfo.baseIntent == null) {
					continue;
				}
				ActivityInfo ainfo = tinfo.baseIntent.resolveActivityInfo(manager, 0);
				if (ainfo == null) {
					continue;
				}
				if (ainfo.packageName.equals("com.android.browser")) {
					return tinfo.baseIntent.getData();
				}
			}
		}
		return null;
	}

	/**
	 * Looks up the table by upper-cased model, then by upper-cased manufacturer. Each table maps a
	 * short class name to the base class that must have opened it, with null meaning any. Example:
	 * ".X"→null matches any base, while ".X"→".Y" matches only when the base is ".Y".
	 */
	private static boolean isManufacturerSettingsActivity(
		ActivityManager.RunningTaskInfo topTaskInfo)
	{
		Map<String, Map<String, String> > allActList = WatchLists.manufacturerActivities;
		Map<String, String> actList = allActList.get(DeviceUtils.getDeviceModel().toUpperCase());
		if (actList == null) {
			actList = allActList.get(Build.MANUFACTURER.toUpperCase());
		}
		if (actList == null) return false;
		// Checked before get, since get alone cannot tell a missing key from a null value.
		if (!actList.containsKey(topTaskInfo.topActivity.getShortClassName())) return false;
		String callerActivity = actList.get(topTaskInfo.topActivity.getShortClassName());
		if (callerActivity == null) return true;
		if (topTaskInfo.baseActivity == null) return false;
		if (callerActivity.equals(topTaskInfo.baseActivity.getShortClassName())) return true;
		return false;
	}

	/**
	 * True means the foreground counts as unchanged, and false makes run judge it as a new launch.
	 * The package must match, and so must the class when the package has an unblockActivities
	 * entry or is com.android.settings.
	 */
	private boolean matchesTopActivity(String lastPackage, String lastShortClassName,
			ActivityManager.RunningTaskInfo topTaskInfo) {
		String topPackage = topTaskInfo.topActivity.getPackageName();
		if (!lastPackage.equals(topPackage)) {
			// パッケージが変わる場合は起動とみなす
			return false;
		}
		if (appService.unblockActivities.containsKey(lastPackage) &&
			!lastShortClassName.equals(topTaskInfo.topActivity.getShortClassName())) {
			// 許可アクティビティがあるアプリで、アクティビティクラス名が変わる場合も
			// 起動とみなす。
			return false;
		}

		if ("com.android.settings".equals(topPackage)) {
			// 設定画面のアクティビティが変わった場合は起動とみなす
			if (!lastShortClassName.equals(topTaskInfo.topActivity.getShortClassName())) {
				return false;
			}
			if (AppFilteringService.pendingRescan &&
				!appService.getPackageName().equals(topTaskInfo.baseActivity.getPackageName()) &&
				!".bluetooth.BluetoothPairingDialog".equals(
					topTaskInfo.topActivity.getShortClassName()) &&
				!isManufacturerSettingsActivity(topTaskInfo)) {
				// Bluetoothペアリングや端末メーカー独自項目を呼び出しているのは黙認する
				return false;
			}
		}

		return true;
	}

	/**
	 * True (a warning may be shown) when the app has no warn status, or its status is disabled and
	 * past its expiry. An enabled status gives false.
	 */
	private boolean isNotTimeLimited(String lastPackage) {
		AppWarnStatus status = appService.warnStatuses.get(lastPackage);
		if (status == null) {
			return true;
		}
		if (status.enabled) {
			return false;
		}
		// As yyyyMMdd integers, later days are larger numbers. The test is strictly greater, so on
		// the day equal to expireDate the result is still false.
		SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyyMMdd");
		int currentDate = Integer.valueOf(yyyymmdd.format(
			((FamilySmile)appService.getApplicationContext()).getServerTime()));
		if (currentDate > status.expireDate) {
			return true;
		}
		return false;
	}

	private void launchDeviceSettings() {
		Configuration config = appService.getResources().getConfiguration();
		// Devices with smallestScreenWidthDp of 600 or more get SettingsBlockActivity without the
		// key scan.
		if (config.smallestScreenWidthDp >= 600) {
			// タブレットの場合は設定ブロック画面を表示する
			launchSettingsBlock();
			return;
		}

		ArrayList<String> availableKeys = new ArrayList<String>();
		PackageManager pm = appService.getPackageManager();
		for (String key : DeviceSettingsActivity.settingKeyActions.keySet()) {
			try {
				List<ResolveInfo> resolves = pm.queryIntentActivities(new Intent(
					DeviceSettingsActivity.settingKeyActions.get(key)), PackageManager.MATCH_DEFAULT_ONLY);
				// A key is kept only when its action resolves to exactly one default activity
				// other than TabSettings. A lookup that throws drops the key.
				if (resolves.size() != 1) {
					// 解決先が一つに定まらないアクションはリストから除外する
					continue;
				}
				ActivityInfo ainfo = resolves.get(0).activityInfo;
				if (ainfo != null && ainfo.name != null) {
					if (ainfo.name.equals("com.android.settings.TabSettings")) {
						continue;
					}
				}
				availableKeys.add(key);
			} catch (Throwable e) {
			}
		}

		if (availableKeys.size() > 0) {
			Intent intent = new Intent(appService, DeviceSettingsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putStringArrayListExtra("EXTRA_AVAILABLE_SETTING_KEYS", availableKeys);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Set before startActivity, so it stays true even if the launch throws and is
			// swallowed.
			blockShown = true;
			if (DeviceUtils.needsOverlayDelay()) {
				try { Thread.sleep(200); } catch (Throwable e) {}
			}
			try {
				appService.startActivity(intent);
			} catch (Throwable e) {
			}
		} else {
			launchSettingsBlock();
		}
	}

	/**
	 * NEW_TASK is needed because the activity is started from the service rather than from an
	 * activity.
	 */
	private void launchSettingsBlock() {
		Intent settingsBlockIntent = new Intent(appService.getApplicationContext(),
			SettingsBlockActivity.class);
		settingsBlockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		blockShown = true;
		if (DeviceUtils.needsOverlayDelay()) {
			try { Thread.sleep(200); } catch (Throwable e) {}
		}
		appService.startActivity(settingsBlockIntent);
	}

	/**
	 * Credits the counter to the field lastPackage only if that app is in allowedApps, and resets
	 * it either way. With no recorded package, the counter is kept.
	 */
	final void saveUsage()
	{
		if (lastPackage != null && !"".equals(lastPackage) && usageMillis > 0) {
			if (appService.allowedApps.contains(lastPackage)) {
				((FamilySmile)appService.getApplicationContext()).
					recordAppUsage(lastPackage, usageMillis);
			}
			usageMillis = 0;
		}
	}

	@Override
	public final void run()
	{
		// These locals hold the foreground judged on the previous pass. They shadow the
		// lastPackage field that saveUsage uses.
		String lastPackage = "";
		String lastShortClassName = "";
		boolean isImplicitCall = false;
		boolean isOwnBase = false;
		try
		{
			AppFilteringService.clearForegroundStart();
			AppFilteringService.clearRescan();
			AppFilteringService.clearMonitorStop();
			while(running)
			{
				// 現在起動されているアプリを取得
				ActivityManager.RunningTaskInfo topTaskInfo = getTopTaskInfo();
				boolean sameTopActivity = false;
				// A pending recheck leaves sameTopActivity false, forcing a full judgement.
				if (topTaskInfo != null && !recheckRequested) {
					sameTopActivity = matchesTopActivity(lastPackage, lastShortClassName, topTaskInfo);
				}
				if (topTaskInfo == null || sameTopActivity) {
					// 最前面のアクティビティが前回から変化していなければ100ms休止
					try { Thread.sleep(100); } catch (InterruptedException e) {}
					// If an unchanged app stays in front after a block, it is blocked again on
					// every pass until a block screen comes forward and clears blockShown.
					if (!sameTopActivity || !blockShown) {
						// 使用時間を加算し、１分ごとに自動保存
						if (!keyguardManager.inKeyguardRestrictedInputMode()
								&& trackUsage) {
							// Each idle pass adds a nominal 100 ms rather than measured time, so
							// 600 passes reach the 60 000 ms save point.
							usageMillis += 100;
						}
						if (usageMillis >= 60 * 1000) {
							saveUsage();
						}
						continue;
					}
					// ブロック画面表示済みの場合は同じアクティビティでも再判定する
				}

				// アクティベートパッケージが変化した場合、それまでのアプリの使用時間を保存
				saveUsage();

				String newPackage = topTaskInfo.topActivity.getPackageName();
				String currentShortClassName = topTaskInfo.topActivity.getShortClassName();
				String implicitCallPackage = newPackage;
				this.lastPackage = newPackage;
				if (topTaskInfo.baseActivity != null) {
					implicitCallPackage = topTaskInfo.baseActivity.getPackageName();
				}
				// Example: base package "a" with top package "b" is an implicit call. isOwnBase
				// tells whether that base is this app.
				isImplicitCall = (! newPackage.equals(implicitCallPackage));
				isOwnBase = implicitCallPackage.equals(appService.getPackageName());

				filter:
				{
					// 自身のアプリ、及びスマートフォンアプリの場合は常に許可
					if (newPackage.equals(appService.getPackageName()) ||
						newPackage.startsWith("jp.jalnoren.")) {
						AppFilteringService.clearRescan();
						recheckRequested = false;
						// 自身のブロック画面が前面に来たら表示済みフラグを戻す
						if (".appwatch.AppWatchBlockActivity".equals(currentShortClassName) ||
							".appwatch.SettingsBlockActivity".equals(currentShortClassName) ||
							".appwatch.DeviceSettingsActivity".equals(currentShortClassName)) {
							blockShown = false;
						}
						break filter;
					}
					if (AppFilteringService.isModeActive(appService)) {
						// モード動作中は黙認を継続させる
						AppFilteringService.clearRescan();
						recheckRequested = false;
						// Skipping the end-of-loop update keeps the previous package and class
						// remembered.
						continue;
					}
					// A package listed with a null or empty activity set is allowed whole;
					// otherwise only the listed short class names pass.
					if (appService.unblockActivities.containsKey(newPackage) &&
						(appService.unblockActivities.get(newPackage) == null ||
						appService.unblockActivities.get(newPackage).size() == 0 ||
						appService.unblockActivities.get(newPackage).contains(currentShortClassName))) {
						AppFilteringService.clearRescan();
						recheckRequested = false;
						break filter;
					}
					if ("com.android.settings".equals(newPackage) ||
						"com.lge.settings.easy".equals(newPackage)) {
						if (AppFilteringService.pendingForegroundStart) {
							AppFilteringService.clearForegroundStart();   // Pending解除するが、この一時的前面表示は黙認
							recheckRequested = false;
							break filter;
						}
						// A false result falls through to the permission and general checks below.
						if (handleSystemSettings(topTaskInfo, lastPackage)) {
							recheckRequested = false;
							break filter;
						}
					} else if (DeviceUtils.hasVendorSettings() &&
						AppFilteringService.pendingRescan &&
						"com.htc.htcpowermanager".equals(newPackage) &&
						".PowerManagerActivity".equals(currentShortClassName)) {
						// On vendor-settings devices with a rescan pending, HTC's power manager
						// screen is redirected like a settings screen.
						AppFilteringService.clearRescan();
						launchDeviceSettings();
						recheckRequested = false;
						break filter;
					} else {
						// So passing through any other app ends a pending rescan.
						AppFilteringService.clearRescan();
					}

					if (WatchLists.permissionPackages.contains(newPackage)) {
						if (AppFilteringService.pendingForegroundStart) {
							AppFilteringService.clearForegroundStart();
							recheckRequested = false;
							break filter;  // Pending解除するが、この一時的前面表示は黙認
						}
						if (handlePermissionScreen(topTaskInfo)) {
							recheckRequested = false;
							break filter;
						}
					}

					AppFilteringService.clearForegroundStart();
					recheckRequested = false;
					// 一部のパッケージは監視対象外とする
					if (!appService.whiteAllowedApps.contains(newPackage) && !"com.htc".equals(newPackage) && !"sstream.app".equals(newPackage)) {
						// When state.first is true, the app is blocked whatever the lists say, and
						// state.second's week and hour range goes to the block screen.
						Pair<Boolean,TimeBlockInfo> state = ((FamilySmile)appService.getApplicationContext()).getAppBlockState();
						if (!state.first && appService.warnApps.contains(newPackage) && !AppFilteringService.pendingMonitorStop && isNotTimeLimited(newPackage)) {
							Intent warnIntent = new Intent(appService.getApplicationContext(), AppWatchWarnActivity.class);
							warnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Caller details are passed only for an implicit call from another
							// app's task whose base is not the system chooser.
							if (isImplicitCall && !isOwnBase) {
								if (!implicitCallPackage.equals("android") ||
									!topTaskInfo.baseActivity.getClassName().equals(
										"com.android.internal.app.ChooserActivity")) {
									warnIntent.putExtra("basePkg", implicitCallPackage);
									warnIntent.putExtra("baseClass", topTaskInfo.baseActivity.getClassName());
								}
							}
							warnIntent.putExtra("pkg", newPackage);
							if (DeviceUtils.needsOverlayDelay()) {
								try { Thread.sleep(200); } catch (Throwable e) {}
							}
							appService.startActivity(warnIntent);
						} else {
							AppFilteringService.clearMonitorStop();
							if (state.first || !appService.allowedApps.contains(newPackage)) {
								// 標準ブラウザ以外はブロック画面を表示する
								if (!newPackage.equals("com.android.browser")) {
									Log.i("NS_AppWatch", "Block :" + newPackage);
									// The caller is relaunched before the block screen, so the
									// block screen is started last.
									if (isImplicitCall &&
										(!implicitCallPackage.equals("android") ||
											!topTaskInfo.baseActivity.getClassName().equals(
												"com.android.internal.app.ChooserActivity"))) {
										// 呼び出し元のアクティビティを前面に戻す
										try {
											Intent intent = new Intent();
											intent.setClassName(implicitCallPackage, topTaskInfo.baseActivity.getClassName());
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
												Intent.FLAG_ACTIVITY_CLEAR_TOP);
											appService.startActivity(intent);
										} catch (Throwable e) {
											Log.i("NS_AppWatch", e.toString());
										}
									}

									Intent intent = new Intent(appService.getApplicationContext(), AppWatchBlockActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									if (isImplicitCall && !isOwnBase &&
										(!implicitCallPackage.equals("android") ||
											!topTaskInfo.baseActivity.getClassName().equals(
												"com.android.internal.app.ChooserActivity"))) {
										intent.putExtra("basePkg", implicitCallPackage);
										intent.putExtra("baseClass", topTaskInfo.baseActivity.getClassName());
									}
									intent.putExtra("pkg", newPackage);
									if (state.first) {
										Bundle timeBlockBundle = new Bundle();
										timeBlockBundle.putInt("start_week", state.second.startWeek);
										timeBlockBundle.putInt("start_hour", state.second.startHour);
										timeBlockBundle.putInt("end_week", state.second.endWeek);
										timeBlockBundle.putInt("end_hour", state.second.endHour);
										intent.putExtra("EXTRA_IN_TIME_BLOCK_MESSAGE", timeBlockBundle);
									}
									blockShown = true;
									if (DeviceUtils.needsOverlayDelay()) {
										try { Thread.sleep(200); } catch (Throwable e) {}
									}
									appService.startActivity(intent);
									// Records the same package and class as the loop's end would,
									// then skips the rest.
									lastPackage = newPackage;
									lastShortClassName = currentShortClassName;
									continue;
								} else {
									// 標準ブラウザはホームに戻してから本アプリで開き直す
									Intent jumpHome = new Intent(Intent.ACTION_MAIN);
									jumpHome.addCategory(Intent.CATEGORY_HOME);
									jumpHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									appService.startActivity(jumpHome);

									Intent warnIntent = new Intent(appService.getApplicationContext(), MainActivity.class);
									warnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
											Intent.FLAG_ACTIVITY_NO_USER_ACTION |
											Intent.FLAG_ACTIVITY_NO_ANIMATION);
									warnIntent.setAction(Intent.ACTION_VIEW);
									// Without a recent browser URI, MainActivity gets ACTION_VIEW
									// with no data.
									Uri recentUri = getRecentBrowserUri();
									if (recentUri != null) {
										warnIntent.setData(recentUri);
									}
									appService.startActivity(warnIntent);
								}
							}
						}
					}
				}
				lastPackage = newPackage;
				lastShortClassName = currentShortClassName;
			}
		}
		catch(Exception ex)
		{
			// Any exception ends the watch loop for good, leaving only a log line.
			Log.w("NS_AppWatch", ex.toString());
		}
		finally
		{
			running = false;
		}
	}
}
