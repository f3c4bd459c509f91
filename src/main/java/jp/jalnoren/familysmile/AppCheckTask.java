/*
 * Reports one newly installed package to the server's app check endpoint and applies the answer to
 * local preference files. doInBackground looks up the package's label and bundles it with the
 * account and device IDs and the keys of the reserve-apps preferences. It returns whatever the
 * client's send yields. onPostExecute runs on the UI thread: it writes the returned settings into
 * four named preference files one after another, then starts the filtering services according to
 * permission and API level. The receiver's application object supplies the package manager,
 * contexts and service starts; the separately passed context is used only for the permission
 * check.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.filter.AppListRequest;
import app.filter.FilterKind;
import app.filter.AppCheckSettings;
import app.filter.FilterState;
import app.filter.AppCheckClient;
import jp.jalnoren.familysmile.appwatch.AppFilteringService;
import jp.jalnoren.familysmile.appwatch.FSAccessibilityService;
import support.DeviceUtils;

/**
 * Takes the installed package name as its only parameter; the Object result carries the client's
 * response, which onPostExecute casts to FilterState.
 */
final class AppCheckTask extends AsyncTask<String, Void, Object>
{
	AppCheckTask(AppInstallReceiver appInstallReceiver, Context context)
	{
		receiver = appInstallReceiver;
		this.context  = context;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final Object doInBackground(String... params)
	{
		// インストールされたアプリのラベルを取得します。
		String packageName = params[0];
		// label stays null if the package cannot be found; the lookup failure is only logged and
		// the null label is still sent as the map value.
		String label = null;

		try {
			PackageManager pm = receiver.app.getPackageManager();
			ApplicationInfo info =
					pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			label = info.loadLabel(pm).toString();
		} catch(PackageManager.NameNotFoundException exception) {
			Log.w("NS_FamilySmile", exception.toString());
			// 本来あるはずなのでここでは無視
		}

		// インストールアプリリストを作成します。
		Map<String, String> appList = new HashMap<String, String>();
		// The map always holds exactly one entry, the installed package mapped to its label.
		appList.put(packageName, label);

		// 通信開始
		FamilySmile appState = receiver.app;
		AccountStore aStgs = AccountStore.getInstance();
		AppListRequest data = new AppListRequest();
		data.termId = aStgs.getAccountId();
		data.deviceId = AccountStore.getInstance().getDeviceId();
		data.apps = appList;
		// 予約アプリ一覧
		data.reserveApps = new HashSet<String>();
		// Only the keys of the reserve-apps preference file are sent; the stored values are not
		// read.
		HashMap<String, String> reserveApp = (HashMap<String, String>)
				DeviceUtils.getNamedPrefs(appState.getApplicationContext(),
						"SHARED_PREFS_RESERVE_APPS").getAll();
		// An empty reserve file leaves reserveApps as an empty set rather than null.
		if (reserveApp != null && !reserveApp.isEmpty()) {
			for (String key: reserveApp.keySet()) {
				data.reserveApps.add(key);
			}
		}
		String url = aStgs.getServerUrl() + "/manage/service/checkApp.php";
		AppCheckClient client = new AppCheckClient(url, FilterKind.APP, 0);
		// send runs synchronously on this background thread, and its result reaches onPostExecute
		// unchanged.
		return client.send(data);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void onPostExecute(Object result)
	{
		// Nothing is written and no service is started unless filtering is not stopped and the
		// call succeeded with HTTP 200.
		FilterState res = (FilterState)result;
		AccountStore aStgs = AccountStore.getInstance();

		// キャッシュを更新します。
		if(!aStgs.isStopped() && res.success && 200 == res.responseCode) {
			AppCheckSettings data = (AppCheckSettings)res.settings;
			// AutoSettings設定情報を保存します。
			Context context = receiver.app.getApplicationContext();
			// Preset and ChkApp are overwritten on every successful check, while Hash is removed
			// only when the server marks it cleared.
			SharedPreferences.Editor prefsEditor = DeviceUtils.getNamedPrefs(
					context, "SHARED_PREFS_APP_SETTINGS").edit();
			prefsEditor.putString("Preset", data.getPreset());
			prefsEditor.putInt("ChkApp", data.getChkApp());
			if(data.isHashCleared()) {
				prefsEditor.remove("Hash");
			}
			// commit writes synchronously on the UI thread, so each file is fully saved before the
			// next editor is opened.
			prefsEditor.commit();
			// ホワイトリストを登録します。
			prefsEditor = DeviceUtils.getNamedPrefs(
					context, "SHARED_PREFS_APPS").edit();
			// Allow entries are put before white_allow ones in the same editor, so a package in
			// both sets ends up as white_allow because the later put wins; denied packages are
			// removed in this same commit.
			String status = "allow";
			for(String s: (HashSet<String>) data.getAllowApps()) {
				prefsEditor.putString(s, status);
			}
			// 白色利用可能を登録
			status = "white_allow";
			for(String s: (HashSet<String>) data.getWhiteAllowApps()) {
				prefsEditor.putString(s, status);
			}
			// 対象外のアプリを削除します。
			for(String s: (HashSet<String>) data.getDeniedApps()) {
				prefsEditor.remove(s);
			}
			prefsEditor.commit();

			// 要注意アプリとして登録
			prefsEditor = DeviceUtils.getNamedPrefs(
					context, "SHARED_PREFS_WARN_APPS").edit();
			// Warn entries are only added here and never removed.
			for(String s: (HashSet<String>) data.getWarnApps()) {
				prefsEditor.putString(s, "warn");
			}
			prefsEditor.commit();

			prefsEditor = DeviceUtils.getNamedPrefs(
					context, "SHARED_PREFS_RESERVE_APPS").edit();
			// Released apps leave the reserve file, which shrinks the reserveApps set that the
			// next doInBackground sends.
			for(String s: (HashSet<String>) data.getReleasedApps()) {
				prefsEditor.remove(s);
			}
			prefsEditor.commit();

			// アプリケーション実行チェック開始
			if (DeviceUtils.hasRealTasksPermission(this.context)) {
				Intent intentService = new Intent(receiver.app,
						AppFilteringService.class);
				// setFlags replaces any flags already on the intent, unlike the addFlags calls in
				// the other branches.
				intentService.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				receiver.app.startService(intentService);
			} else if (DeviceUtils.isApi26OrLater()
					&& !DeviceUtils.isApi33OrLater()) {
				if (!AccountStore.getInstance()
						.isStopped()) {
					Intent intentService = new Intent(
							receiver.app, AnshinFilterForegroundService.class);
					intentService.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					intentService.putExtra("appFlags", 1);
					intentService.addFlags(Intent.FLAG_FROM_BACKGROUND);
					//サービスの開始要求
					receiver.app.startForegroundService(intentService);
				}
			} else {
				try {
					Intent filteringIntent = new Intent(receiver.app, AppFilteringService.class);
					filteringIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					receiver.app.startService(filteringIntent);

					Intent intentService = new Intent(
							receiver.app, FSAccessibilityService.class
					);
					receiver.app.startService(intentService);
				} catch (Throwable th) {
					//
					//ServiceがStartできない場合のエラーは握り潰す。
					//
				}
			}
		}
	}

	/**
	 * receiver.app is the application object that supplies the package manager, preferences and
	 * service starts.
	 */
	final AppInstallReceiver receiver;
	/**
	 * Used only for the real-tasks permission check in onPostExecute.
	 */
	private Context context;
}
