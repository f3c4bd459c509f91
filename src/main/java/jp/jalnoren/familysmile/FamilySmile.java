package jp.jalnoren.familysmile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebViewDatabase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import api.PurchaseClient;
import api.PurchaseStatus;
import api.PurchaseStatusRequest;
import app.filter.AppRule;
import app.filter.BlockSettings;
import app.filter.ContentsResponse;
import app.filter.DeviceCredentials;
import app.filter.FilterKind;
import app.filter.FilterPreset;
import app.filter.FilterSettings;
import app.filter.FilterState;
import app.filter.FilterXmlCodec;
import app.filter.HttpsFilterTask;
import app.filter.IlbFilterTask;
import app.filter.ReleaseRequest;
import app.filter.RegistrationIdRequest;
import app.filter.RegistrationRequest;
import app.filter.ServiceRequest;
import app.filter.SettingsFetchTask;
import app.filter.RuleFetchRequest;
import app.filter.StatsRequest;
import app.filter.StatusResult;
import app.filter.UpdateSettings;
import app.filter.UrlRequest;
import app.filter.XmlApiRequest;
import filter.model.FilterConfig;
import filter.model.HttpResult;
import filter.model.ServerSettings;
import jp.jalnoren.familysmile.appwatch.AlarmStateReceiver;
import jp.jalnoren.familysmile.appwatch.AppFilteringService;
import jp.jalnoren.familysmile.appwatch.FSAccessibilityService;
import jp.jalnoren.familysmile.timewatch.ScheduleBlockStartNotificationService;
import schedule.TimeBlockInfo;
import support.DeviceUtils;
import value.primitive.JsonConverter;

/**
 * アプリケーション。登録・設定取得・ライセンス状態・時間帯制御・ブラウザの共通処理を持つ。
 */
public class FamilySmile extends Application {

	/** サーバ時刻・時間帯の基準(日本時間) */
	private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Asia/Tokyo");

	/** 登録解除で消去する設定 */
	private static final String[] RULE_PREFS = {
		"SHARED_PREFS_APPS", "SHARED_PREFS_WARN_APPS", "SHARED_PREFS_WARN_APPS_STATUS", "SHARED_PREFS_RESERVE_APPS",
		"SHARED_PREFS_APP_SETTINGS", "SHARED_PREFS_URL_SETTINGS", "SHARED_PREFS_SCHEDULE_SETTINGS",
		"SHARED_PREFS_UNBLOCK_ACTIVITIES", "SHARED_PREFS_POPULAR_APP_SETTINGS"
	};

	/** 利用規約・プライバシーポリシーのページ */
	private static final String[] POLICY_URLS = {
		"https://www.policy.example/app-policy/", "http://www.carrier.example/app-policy/",
		"https://www.carrier.example/app-policy/"
	};

	/** HTTP認証の入力値 ((ホスト, レルム) → (ユーザ名, パスワード)) */
	static final class HttpAuthCache {
		final HashMap<Pair<String, String>, Pair<String, String>> entries = new HashMap<Pair<String, String>, Pair<String, String>>();
	}

	final HttpAuthCache httpAuthCache = new HttpAuthCache();

	/** サーバ時刻の確認を一度終えたか */
	volatile boolean ready;
	/** サーバ時刻が分かった時点で showLockScreen を行うか(起動直後) */
	volatile boolean checkPending;

	/** サーバ時刻(ms)とそれを得たときの経過時間 */
	private volatile long serverTimeBase;
	private volatile long serverTimeElapsed;
	/** 認証サービスが契約状態を確認した時刻 */
	private volatile long startedTime;
	/** 全ルールを取得中か */
	private volatile boolean pendingRefresh;

	private WeakReference<MainActivity> currentActivity = new WeakReference<MainActivity>(null);
	private boolean activityVisible;
	private boolean exiting;
	private boolean contentCleared;
	private boolean settingsChanged;
	private boolean authSelection = true;
	/** 遠隔初期化の通知が出ていて、まだ画面で知らせていないか */
	private boolean initializationNotified;

	@Override
	public void onCreate() {
		super.onCreate();
		AppSettings.init(this);
		AccountStore.init(this);
		UrlStore.init(this);
		AuthServiceController.getInstance(this);
		if (!AccountStore.getInstance().isStopped() && DeviceUtils.isApi24OrLater()) {
			registerDataSaverReceiver(this);
		}
		// Android 8 以降、画面ロック解除(USER_PRESENT)はマニフェストのレシーバに届かない
		if (DeviceUtils.isApi26OrLater()) {
			registerReceiver(new UserPresentReceiver(), new IntentFilter(Intent.ACTION_USER_PRESENT));
			// アプリの追加(PACKAGE_ADDED)も同じ
			IntentFilter packageAdded = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			packageAdded.addDataScheme("package");
			registerReceiver(new AppInstallReceiver(), packageAdded);
		}
	}

	private SharedPreferences prefs(String name) {
		return DeviceUtils.getNamedPrefs(this, name);
	}

	/** 登録時はまだ保存されていないので、サービスサイトを使う */
	private static String baseUrl() {
		String url = AccountStore.getInstance().getServerUrl();
		return url.length() == 0 ? UrlStore.getInstance().getUrl(2) : url;
	}

	//////////////////////////////////////////////////////////////////////
	// 登録

	public PurchaseStatus checkPurchase(PurchaseStatusRequest request) {
		return (PurchaseStatus) new PurchaseClient(UrlStore.getInstance().getUrl(6)).send(request);
	}

	/** 回線管理に登録し、成功すれば同じキーで全ルール(人気アプリを含む)を取得する */
	public FilterState registerManagement(RegistrationRequest request, String token) {
		request.affiliateKey = token;
		FilterState result = (FilterState) new FilterXmlCodec(baseUrl() + "/manage/service/registerManagement.php", null, 1).fetch(request);
		if (!result.success || 200 != result.responseCode) {
			return result;
		}
		RegistrationRequest rules = new RegistrationRequest();
		rules.needPopular = "1";
		return fetchAllRules(rules, token);
	}

	public void saveSubscription(String userId, String serialNo, String serverHost, ServerSettings[] profiles, String userName) {
		AccountStore.getInstance().save(userId, serialNo, serverHost);
		saveSyncResults(profiles);
	}

	public void applyNewSettings() {
		refreshUi();
		reschedule();
	}

	/** 回線管理情報を保存する */
	public void saveLineInfo(String lineInfo, String termId) {
		DeviceUtils.getDefaultPrefs(this).edit().putString("line_info", lineInfo).putString("line_info_term_id", termId).commit();
	}

	public String getAppVersion() {
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public String getRegId() {
		return prefs("SHARED_PREFS_REGID").getString("REGID", "");
	}

	public static boolean sendRegistrationId(String registrationId) {
		RegistrationIdRequest request = new RegistrationIdRequest();
		request.affiliateKey = AccountStore.getInstance().getAffiliateKey();
		request.registrationId = registrationId;
		HttpResult result = new SettingsFetchTask(baseUrl() + "/manage/service/sendRegistrationId.php", null, 1).fetch(request);
		return result.success && 200 == result.responseCode;
	}

	//////////////////////////////////////////////////////////////////////
	// サーバのデータ

	/** 契約者情報を取得し、サーバ時刻と保護者IDを記録する */
	public ContentsResponse fetchServerTime(UrlRequest request) {
		ContentsResponse result = (ContentsResponse) new ServiceRequest(baseUrl() + "/manage/service/getContents.php", 0).execute(request);
		if (result.dateHeader != null) {
			try {
				serverTimeBase = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(result.dateHeader).getTime();
				serverTimeElapsed = SystemClock.elapsedRealtime();
			} catch (ParseException e) {
			}
		}
		if (result.valid) {
			AccountStore.getInstance().setAdminId(result.fsId);
		}
		ready = true;
		if (checkPending && serverTimeBase > 0) {
			checkPending = false;
			showLockScreen();
		}
		return result;
	}

	public FilterState fetchAllRules(RegistrationRequest request, String key) {
		return fetchRules(request, key, "getAllRule.php", null);
	}

	public FilterState fetchAppList(RuleFetchRequest request) {
		return fetchRules(new RegistrationRequest(), AccountStore.getInstance().getAffiliateKey(), "getApp.php", FilterKind.APP);
	}

	public FilterState fetchUrlSettings(RuleFetchRequest request) {
		return fetchRules(new RegistrationRequest(), AccountStore.getInstance().getAffiliateKey(), "getUrl.php", FilterKind.URL);
	}

	public FilterState fetchSchedule(RuleFetchRequest request) {
		return fetchRules(new RegistrationRequest(), AccountStore.getInstance().getAffiliateKey(), "getSchedule.php", FilterKind.SCHEDULE);
	}

	/** 端末の情報と前回のハッシュを付けて設定を取得する。サーバは affiliateKey で端末を識別する */
	private FilterState fetchRules(RegistrationRequest request, String key, String verb, FilterKind kind) {
		pendingRefresh = true;
		try {
			request.affiliateKey = key;
			request.hashApp = prefs("SHARED_PREFS_APP_SETTINGS").getString("Hash", null);
			request.hashUrl = prefs("SHARED_PREFS_URL_SETTINGS").getString("Hash", null);
			request.hashSch = prefs("SHARED_PREFS_SCHEDULE_SETTINGS").getString("Hash", null);
			request.model = DeviceUtils.getDeviceModel();
			request.manufacturer = Build.MANUFACTURER;
			request.osVersion = Build.VERSION.RELEASE;
			request.regId = getRegId();
			request.version = getAppVersion();
			request.apps.putAll(getAppList());
			return (FilterState) new SettingsFetchTask(baseUrl() + "/manage/service/" + verb, kind, 0).fetch(request);
		} finally {
			pendingRefresh = false;
		}
	}

	public void saveSyncResults(ServerSettings[] profiles) {
		for (ServerSettings settings : profiles) {
			saveSyncResult(settings);
		}
	}

	/** 取得した設定を保存する。ハッシュが送られた(変更のあった)部分だけを置き換える */
	@SuppressWarnings("unchecked")
	public void saveSyncResult(ServerSettings settings) {
		if (settings instanceof FilterPreset) {
			FilterPreset preset = (FilterPreset) settings;
			SharedPreferences.Editor editor = prefs("SHARED_PREFS_APP_SETTINGS").edit().putInt("ChkApp", preset.mode);
			if (preset.enabled) {
				editor.putString("Hash", preset.label);
				SharedPreferences.Editor apps = prefs("SHARED_PREFS_APPS").edit().clear();
				putAll(apps, preset.apps, "allow");
				putAll(apps, preset.excludedUrls, "white_allow").commit();
				putAll(prefs("SHARED_PREFS_WARN_APPS").edit().clear(), preset.includedUrls, "warn").commit();
				putAll(prefs("SHARED_PREFS_RESERVE_APPS").edit().clear(), preset.categories, "reserve").commit();
			}
			editor.commit();
		} else if (settings instanceof FilterSettings) {
			FilterSettings urls = (FilterSettings) settings;
			SharedPreferences.Editor editor = prefs("SHARED_PREFS_URL_SETTINGS").edit()
					.putString("Host", urls.host).putString("Password", urls.password)
					.putString("Preset", urls.preset).putInt("SafeSearch", urls.mode);
			if (urls.accountName != null) {
				editor.putString("Hash", urls.accountName)
						.putStringSet("Exceptions", toStrings(urls.exceptions))
						.putStringSet("Restrains", toStrings(urls.restrains));
			}
			editor.commit();
		} else if (settings instanceof BlockSettings) {
			BlockSettings schedule = (BlockSettings) settings;
			if (schedule.modified) {
				SharedPreferences.Editor editor = prefs("SHARED_PREFS_SCHEDULE_SETTINGS").edit().clear()
						.putString("Hash", schedule.deviceName);
				putSchedule(editor, "phone", schedule.phoneSchedule);
				putSchedule(editor, "browser", schedule.browserSchedule);
				putSchedule(editor, "appli", schedule.appSchedule);
				editor.commit();
			}
		} else if (settings instanceof DeviceCredentials) {
			DeviceCredentials resolver = (DeviceCredentials) settings;
			prefs("SHARED_PREFS_URL_SETTINGS").edit().putString("ResolverHost", resolver.host)
					.putString("ResolverPassword", resolver.password).commit();
		} else if (settings instanceof UpdateSettings) {
			UpdateSettings update = (UpdateSettings) settings;
			SharedPreferences.Editor editor = prefs("SHARED_PREFS_UNBLOCK_ACTIVITIES").edit().clear();
			for (Map.Entry<String, Set<String>> entry : ((Map<String, Set<String>>) update.params).entrySet()) {
				editor.putStringSet(entry.getKey(), entry.getValue());
			}
			editor.commit();
			if (!update.items.isEmpty()) {
				JsonConverter converter = new JsonConverter();
				editor = prefs("SHARED_PREFS_POPULAR_APP_SETTINGS").edit().clear();
				for (Object rule : update.items) {
					editor.putString(((AppRule) rule).getPackageName(), converter.toJson(rule));
				}
				editor.commit();
			}
		}
	}

	private static SharedPreferences.Editor putAll(SharedPreferences.Editor editor, Set<?> packages, String value) {
		for (Object packageName : packages) {
			editor.putString((String) packageName, value);
		}
		return editor;
	}

	private static Set<String> toStrings(List<?> uris) {
		Set<String> result = new HashSet<String>();
		for (Object uri : uris) {
			result.add(uri.toString());
		}
		return result;
	}

	/** 曜日ごとのブロックする時 (キー: 種類+曜日, 値: "時,時,…") */
	private static void putSchedule(SharedPreferences.Editor editor, String kind, Map<?, ?> schedule) {
		for (Map.Entry<?, ?> entry : schedule.entrySet()) {
			editor.putString(kind + entry.getKey(), TextUtils.join(",", (List<?>) entry.getValue()));
		}
	}

	/** インストール済みアプリ (パッケージ名→ラベル) */
	public HashMap<String, String> getAppList() {
		HashMap<String, String> apps = new HashMap<String, String>();
		PackageManager pm = getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
			apps.put(info.activityInfo.packageName, info.loadLabel(pm).toString());
		}
		return apps;
	}

	/** 予約アプリ */
	public HashSet<String> getReservedApps() {
		return new HashSet<String>(prefs("SHARED_PREFS_RESERVE_APPS").getAll().keySet());
	}

	//////////////////////////////////////////////////////////////////////
	// 利用状況

	private String statsDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setTimeZone(TIME_ZONE);
		return format.format(time);
	}

	/** 今日の行(日付, key)の列 column に amount を加える */
	private void addStats(StatsTable table, String key, String column, long amount) {
		ContentResolver resolver = getContentResolver();
		String where = table.columns.get(1) + "=? AND " + table.columns.get(2) + "=?";
		String[] args = { statsDate(getServerTime()), key };
		Cursor cursor = resolver.query(table.contentUri, new String[] { column }, where, args, null);
		boolean found = false;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				found = true;
				amount += cursor.getLong(0);
			}
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put(column, amount);
		if (found) {
			resolver.update(table.contentUri, values, where, args);
		} else {
			values.put((String) table.columns.get(1), args[0]);
			values.put((String) table.columns.get(2), key);
			resolver.insert(table.contentUri, values);
		}
	}

	public void recordAppUsage(String packageName, long millis) {
		addStats(StatsTable.APP, packageName, (String) StatsTable.APP.columns.get(4), millis);
	}

	public void recordVisit(String url) {
		addStats(StatsTable.WEB, url, (String) StatsTable.WEB.columns.get(3), 1);
	}

	public boolean hasStats() {
		for (StatsTable table : StatsTable.values()) {
			Cursor cursor = getContentResolver().query(table.contentUri, null, null, null, null);
			if (cursor != null) {
				int count = cursor.getCount();
				cursor.close();
				if (count > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/** 1週間分の利用状況を送り、送った期間より前の行を消す */
	public void sendStats() {
		long time = getServerTime();
		StatsRequest request = new StatsRequest();
		request.affiliateKey = AccountStore.getInstance().getAffiliateKey();
		request.version = getAppVersion();
		request.usage = UsageStatsLoader.loadWeekUsage(this, time);
		HttpResult result = new FilterXmlCodec(baseUrl() + "/manage/service/sendStats.php", null, 2).fetch(request);
		if (result.success && 200 == result.responseCode) {
			String[] first = { statsDate(time - 7 * 24 * 3600000L) };
			for (StatsTable table : StatsTable.values()) {
				getContentResolver().delete(table.contentUri, table.columns.get(1) + "<?", first);
			}
		}
	}

	/** 保護者にアプリまたはURLの解除を依頼する */
	public StatusResult requestRelease(FilterKind target, String value, String name) {
		ReleaseRequest request = new ReleaseRequest();
		request.affiliateKey = AccountStore.getInstance().getAffiliateKey();
		request.version = getAppVersion();
		request.target = target;
		request.value = value;
		request.name = name;
		return (StatusResult) new XmlApiRequest(baseUrl() + "/manage/service/requestRelease.php", 1).execute(request);
	}

	//////////////////////////////////////////////////////////////////////
	// ライセンス・時刻・同意

	/** 認証サービスの結果: 確認済みなら3、未契約なら4 */
	void setBillingPhase(BillingPhase phase) {
		int state = BillingPhase.PHASE_DONE == phase ? 3 : BillingPhase.ERROR_LICENSE == phase ? 4 : 2;
		DeviceUtils.getDefaultPrefs(this).edit().putInt("license_state", state).commit();
		startedTime = System.currentTimeMillis();
	}

	/** ライセンス状態 (2: 未確認, 3: 確認済み, 4: 認証失敗) */
	public int getLicenseState() {
		return DeviceUtils.getDefaultPrefs(this).getInt("license_state", 2);
	}

	public boolean isPendingRefresh() {
		return pendingRefresh;
	}

	/** サーバ時刻(ms)。未取得なら端末の時刻 */
	public long getServerTime() {
		long base = serverTimeBase;
		return base > 0 ? base + SystemClock.elapsedRealtime() - serverTimeElapsed : System.currentTimeMillis();
	}

	/** 最後に取得したサーバ時刻(未取得なら0) */
	public long getServerTimeBase() {
		return serverTimeBase;
	}

	public long getStartedTime() {
		return startedTime;
	}

	public boolean isLocationAccepted() {
		return "1".equals(prefs("SHARED_PREFS_ACCEPT_LOCATION").getString("acceptlocation", ""));
	}

	/** 認証方式の選択画面を出すか */
	boolean needsAuthSelection() {
		return authSelection;
	}

	void setAuthSelectionNeeded(boolean needed) {
		authSelection = needed;
	}

	boolean requiresNotificationPermission() {
		return prefs("SHARED_PREFS_PERMISSION").getBoolean("requestNotificationsFlag", false);
	}

	public void setInitializationNotified(boolean notified) {
		initializationNotified = notified;
	}

	//////////////////////////////////////////////////////////////////////
	// 消去・リセット

	/** 登録解除: 登録情報・設定・利用状況・閲覧データを消去する */
	public void clearAllData() {
		AccountStore.getInstance().clear();
		UrlStore.getInstance().clear();
		for (String name : RULE_PREFS) {
			prefs(name).edit().clear().commit();
		}
		DeviceUtils.getDefaultPrefs(this).edit().remove("license_state").commit();
		for (StatsTable table : StatsTable.values()) {
			getContentResolver().delete(table.contentUri, null, null);
		}
		clearBrowserData();
		clearPreferences();
		reschedule();
	}

	public void clearPreferences() {
		AppSettings.getInstance().clearPreferences();
	}

	/** Cookie、キャッシュ、(保存しない設定なら)閲覧履歴、フォーム入力、HTTP認証を消去する */
	public void clearBrowserData() {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookies(null);
		cookieManager.flush();
		deleteFiles(getCacheDir());
		if (!AppSettings.getInstance().isRememberHistory()) {
			BookmarkDao.resetEntries(getContentResolver());
		}
		WebViewDatabase database = WebViewDatabase.getInstance(this);
		database.clearFormData();
		database.clearHttpAuthUsernamePassword();
		httpAuthCache.entries.clear();
		contentCleared = true;
	}

	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteFiles(file);
				file.delete();
			}
		}
	}

	/** 画面オフ: アプリから離れたときと同じく自動リセットを行う */
	public void onScreenOff() {
		try {
			setUserLeaving(true);
		} catch (IllegalStateException e) {
			// ブラウザが開かれていない
		}
	}

	//////////////////////////////////////////////////////////////////////
	// URLの判定とブロックページ

	/** URLのカテゴリを判定する。第一要素は判定して許可されたか */
	public Pair<Boolean, FilterConfig> checkUrlPolicy(String url) {
		SharedPreferences prefs = prefs("SHARED_PREFS_URL_SETTINGS");
		FilterSettings settings = new FilterSettings();
		settings.host = prefs.getString("Host", null);
		settings.password = prefs.getString("Password", null);
		settings.preset = prefs.getString("Preset", "");
		for (String exception : prefs.getStringSet("Exceptions", Collections.<String>emptySet())) {
			settings.exceptions.add(Uri.parse(exception));
		}
		for (String restrain : prefs.getStringSet("Restrains", Collections.<String>emptySet())) {
			settings.restrains.add(Uri.parse(restrain));
		}
		String id = AccountStore.getInstance().getAccountId();
		FilterConfig config = new IlbFilterTask(settings, id, "", getResources()).checkUrl(url);
		if (!config.enabled) {
			// 判定できなければリゾルバで判定する
			DeviceCredentials resolver = new DeviceCredentials();
			resolver.host = prefs.getString("ResolverHost", null);
			resolver.password = prefs.getString("ResolverPassword", null);
			config = new HttpsFilterTask(resolver, id, "").checkUrl(url);
		}
		return Pair.create(config.enabled && 1 == config.mode, config);
	}

	public boolean isSafeSearchOn() {
		return prefs("SHARED_PREFS_URL_SETTINGS").getInt("SafeSearch", 0) != 0;
	}

	public static String getBlockPageUrl() {
		return "file:///android_asset/block/block.html";
	}

	/** フィルタリング状態のページ(開くたびにサービスサイトのCookieを戻し、アプリを離れると閉じる) */
	public static boolean isFilterStatusPage(String url) {
		return url != null && url.startsWith(UrlStore.getInstance().getStatusUrl(2));
	}

	/** サービスサイトのページ */
	public static boolean isManagedUrl(String url) {
		return url != null && url.startsWith(UrlStore.getInstance().getUrl(2) + "/");
	}

	/** フィルタリング状態以外のサービスサイトのページ(購入・登録・解約) */
	public static boolean isManagedNonStatusPage(String url) {
		return isManagedUrl(url) && !isFilterStatusPage(url);
	}

	public static boolean isPolicyUrl(String url) {
		for (String policy : POLICY_URLS) {
			if (url != null && url.startsWith(policy)) {
				return true;
			}
		}
		return false;
	}

	/** URLを包むアプリ独自のスキーム(マニフェストに宣言したものはない) */
	public static List<String> getAppSchemes() {
		return Collections.emptyList();
	}

	/** 開いてよいURL(http/https)か */
	public static boolean hasSafeScheme(String url) {
		return URLUtil.isNetworkUrl(url);
	}

	//////////////////////////////////////////////////////////////////////
	// 時間帯制御

	/** 保存されたスケジュールのブロックする時。番号は (曜日-1)*24+時 */
	private boolean[] loadSchedule(String... kinds) {
		boolean[] blocked = new boolean[7 * 24];
		SharedPreferences prefs = prefs("SHARED_PREFS_SCHEDULE_SETTINGS");
		for (String kind : kinds) {
			for (int week = 1; week <= 7; week++) {
				for (String hour : prefs.getString(kind + week, "").split(",")) {
					if (hour.trim().length() > 0) {
						blocked[(week - 1) * 24 + Integer.parseInt(hour.trim()) % 24] = true;
					}
				}
			}
		}
		return blocked;
	}

	private Calendar now() {
		Calendar calendar = Calendar.getInstance(TIME_ZONE);
		calendar.setTimeInMillis(getServerTime());
		return calendar;
	}

	private static int slot(Calendar calendar) {
		return (calendar.get(Calendar.DAY_OF_WEEK) - 1) * 24 + calendar.get(Calendar.HOUR_OF_DAY);
	}

	/** 今がブロックする時間帯か、その時間帯(一週間すべてなら開始と終了が同じ) */
	private Pair<Boolean, TimeBlockInfo> getState(boolean[] blocked) {
		int now = slot(now());
		if (!blocked[now]) {
			return Pair.create(false, null);
		}
		int start = now;
		int end = now;
		for (int i = 0; i < blocked.length && blocked[(start + blocked.length - 1) % blocked.length]; i++) {
			start = (start + blocked.length - 1) % blocked.length;
		}
		for (int i = 0; i < blocked.length && blocked[end]; i++) {
			end = (end + 1) % blocked.length;
		}
		TimeBlockInfo info = new TimeBlockInfo();
		info.startWeek = start / 24 + 1;
		info.startHour = start % 24;
		info.endWeek = end / 24 + 1;
		info.endHour = end % 24;
		return Pair.create(true, info);
	}

	/** ブラウザの時間帯 (端末とブラウザのスケジュール) */
	public Pair<Boolean, TimeBlockInfo> getBrowserBlockState() {
		return getState(loadSchedule("phone", "browser"));
	}

	/** アプリの時間帯 (端末とアプリのスケジュール) */
	public Pair<Boolean, TimeBlockInfo> getAppBlockState() {
		return getState(loadSchedule("phone", "appli"));
	}

	/** 次にブロックの状態が変わる(startOnly なら始まる)までのミリ秒。変わらなければ -1 */
	private long nextChange(boolean[] blocked, boolean startOnly) {
		Calendar calendar = now();
		int now = slot(calendar);
		long toNextHour = 3600000L - calendar.get(Calendar.MINUTE) * 60000L - calendar.get(Calendar.SECOND) * 1000L
				- calendar.get(Calendar.MILLISECOND);
		for (int k = 1; k <= blocked.length; k++) {
			boolean after = blocked[(now + k) % blocked.length];
			if (after != blocked[(now + k - 1) % blocked.length] && (after || !startOnly)) {
				return toNextHour + (k - 1) * 3600000L;
			}
		}
		return -1;
	}

	private PendingIntent serviceIntent(int requestCode, Intent intent) {
		return PendingIntent.getService(this, requestCode, intent, DeviceUtils.isApi31OrLater()
				? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void setAlarm(PendingIntent operation, long delay) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(operation);
		if (delay < 0) {
			return;
		}
		long at = SystemClock.elapsedRealtime() + delay;
		if (DeviceUtils.canScheduleAlarms(this)) {
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, operation);
		} else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, operation);
		}
	}

	/** アプリの時間帯が変わるときの再チェック(使用状況の権限があればAppFilteringService、なければFSAccessibilityService) */
	private PendingIntent schedulerOperation() {
		return serviceIntent(1, DeviceUtils.hasRealTasksPermission(this)
				? new Intent(this, AppFilteringService.class).setFlags(64)
				: new Intent(this, FSAccessibilityService.class).setFlags(1));
	}

	public void refreshScheduler() {
		setAlarm(schedulerOperation(), nextChange(loadSchedule("phone", "appli"), false));
	}

	public void stopScheduler() {
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(schedulerOperation());
	}

	/** 次の時間帯の開始の通知と、アプリの再チェックを予約する */
	public void reschedule() {
		Intent notify = new Intent(this, ScheduleBlockStartNotificationService.class)
				.setAction("ACTION_NOTIFY_SCHEDULE_BLOCK").putExtra("message", getString(R.string.time_block_notify_start));
		setAlarm(serviceIntent(2, notify), nextChange(loadSchedule("phone", "browser", "appli"), true));
		refreshScheduler();
	}

	/** 起動後: 時間帯中ならその旨を表示し、時間帯制御を再開する */
	void showLockScreen() {
		try {
			startService(new Intent(this, FSAccessibilityService.class).setFlags(8));
		} catch (Throwable e) {
			// 起動に失敗しても無視する
		}
		reschedule();
	}

	/** 新しい設定を画面に反映する: タブは再開時に設定を適用し、表示中のページは時間帯を確認する */
	public void refreshUi() {
		settingsChanged = true;
		final MainActivity activity = currentActivity.get();
		if (activity != null && activityVisible) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					activity.reloadIfNotBlocked();
				}
			});
		}
	}

	//////////////////////////////////////////////////////////////////////
	// 画面

	/** 新しく作られたMainActivityでは終了中の扱いを解除する */
	void setCurrentActivity(MainActivity activity) {
		if (currentActivity.get() != activity) {
			exiting = false;
			currentActivity = new WeakReference<MainActivity>(activity);
		}
		activityVisible = true;
	}

	void onActivityStopped() {
		activityVisible = false;
	}

	void onReturnToForeground() {
		contentCleared = false;
	}

	boolean isExiting() {
		return exiting;
	}

	void setExiting(boolean exiting) {
		this.exiting = exiting;
	}

	/** 閲覧データを消去してから前面に戻っていないか */
	boolean isContentCleared() {
		return contentCleared;
	}

	boolean isSettingsChanged() {
		return settingsChanged;
	}

	void clearSettingsChanged() {
		settingsChanged = false;
	}

	/** ユーザがアプリから離れる: 終了時の自動リセット(PageLoadManager)を行う。ブラウザ未起動なら IllegalStateException */
	public void setUserLeaving(boolean leaving) {
		PageLoadManager.getInstance().onPageFinished(leaving);
	}

	public static void applyOrientation(Activity activity) {
		String orientation = AppSettings.getInstance().getOrientation();
		activity.setRequestedOrientation("portrait".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: "landscape".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	private static Intent shareIntent() {
		return new Intent(Intent.ACTION_SEND).setType("text/plain");
	}

	public static boolean hasShareHandler(Context context) {
		return !context.getPackageManager().queryIntentActivities(shareIntent(), 0).isEmpty();
	}

	public static void shareText(Activity activity, String url, String title) {
		Intent intent = shareIntent().putExtra(Intent.EXTRA_TEXT, url).putExtra(Intent.EXTRA_SUBJECT, title);
		activity.startActivity(Intent.createChooser(intent, null));
	}

	public static void openAddBookmark(Activity activity, String url, String title) {
		Bundle bookmark = new Bundle();
		bookmark.putString("title", title);
		bookmark.putString("url", url);
		activity.startActivity(new Intent(activity, AddBookmarkActivity.class).putExtra("bookmark", bookmark));
	}

	public static void registerDataSaverReceiver(Context context) {
		context.registerReceiver(new DataSaverReceiver(),
				new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
	}

	public static void registerAlarmReceiver(Context context) {
		context.registerReceiver(new AlarmStateReceiver(),
				new IntentFilter(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
	}
}
