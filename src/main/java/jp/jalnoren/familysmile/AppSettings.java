/*
 * Holds the app's browser and auto-reset settings in one process-wide instance that mirrors the
 * default shared preferences. init builds it from the application context and loads the
 * preferences at once; getInstance throws IllegalStateException until init has run.
 * loadPreferences refreshes the cached fields and then passes the whole object to each registered
 * SettingsListener. clearPreferences deletes the stored keys and then posts a CallbackRunnable to
 * the main thread, while setHomepage writes through to preferences before updating its cached
 * copy.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Iterator;

import support.DeviceUtils;

/**
 * アプリケーション全般の設定。 プレファレンスとの同期機能を持ちます。
 */
public final class AppSettings {
	private String orientation_;
	private boolean rememberHistory_ = true;

	private boolean autoResetEnable_ = true;
	private boolean autoResetOnClose_ = true;
	private long autoResetIdleDelay_;

	private final Context ctx_;
	private String homepage_;
	/**
	 * Raw set of SettingsListener callbacks, created on the first addListener call; until then it
	 * is null, which notifyListeners and removeListener treat as empty.
	 */
	private HashSet listeners;

	// Singleton パターン //
	private static AppSettings instance;

	/**
	 * The outer check skips the lock once the instance exists, and the inner check stops two
	 * racing callers from both constructing it. Only the application context is stored, so the
	 * singleton keeps no activity alive.
	 */
	static void init(Context ctx) {
		if (instance == null) {
			synchronized (AppSettings.class) {
				if (instance == null) {
					instance = new AppSettings(ctx.getApplicationContext());
				}
			}
		}
	}

	public static synchronized AppSettings getInstance() {
		if (instance != null) {
			return instance;
		}
		throw new IllegalStateException();
	}

	/**
	 * Adding the same callback twice keeps a single entry, because a HashSet ignores duplicates.
	 */
	void addListener(SettingsListener callback) {
		if (listeners == null){
			listeners = new HashSet();
		}
		listeners.add(callback);
	}

	String getHomepage() {
		return homepage_;
	}

	String getOrientation() {
		return orientation_;
	}

	boolean isRememberHistory() {
		return rememberHistory_;
	}

	long getAutoResetIdleDelay() {
		return autoResetIdleDelay_;
	}

	boolean isAutoResetOnClose() {
		return autoResetOnClose_;
	}

	/**
	 * commit writes synchronously, so the keys are gone from PreferenceManager's default store,
	 * and also from DeviceUtils.getDefaultPrefs when DeviceUtils.isApi24OrLater() holds, before
	 * the callback is queued. The cached fields keep their old values.
	 */
	public final void clearPreferences() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx_).edit();

		editor.remove("orientation");
		editor.remove("remember_history");
		editor.remove("autoreset_enable");
		editor.remove("autoreset_onclose");
		editor.remove("autoreset_idle_delay");
		editor.remove("homepage");
		editor.remove("daily_authentication_rule_reserve_realtime");
		editor.remove("first_get_all_rule_after_reboot");
		editor.remove("daily_authentication_rule_reserve_date");
		editor.commit();

		if (DeviceUtils.isApi24OrLater()) {
			editor = DeviceUtils.getDefaultPrefs(ctx_).edit();
			editor.remove("orientation");
			editor.remove("remember_history");
			editor.remove("autoreset_enable");
			editor.remove("autoreset_onclose");
			editor.remove("autoreset_idle_delay");
			editor.remove("homepage");
			editor.remove("daily_authentication_rule_reserve_realtime");
			editor.commit();
		}

		// Posting to the main looper makes CallbackRunnable run on the main thread after this
		// method returns, even when clearPreferences is called from a worker thread.
		new Handler(Looper.getMainLooper()).post(new CallbackRunnable(this));
	}

	boolean isAutoResetEnable() {
		return autoResetEnable_;
	}

	/**
	 * 現在の設定を全てのリスナーに対して通知します。
	 */
	final void notifyListeners() {
		// HashSet gives no fixed order, so listeners are called in any order. A listener that adds
		// or removes listeners inside onResult makes this iterator throw
		// ConcurrentModificationException.
		if (listeners != null) {
			Iterator iterator = listeners.iterator();
			while (iterator.hasNext()) {
				((SettingsListener)iterator.next()).onResult(this);
			}
		}
	}

	final void removeListener(SettingsListener callback) {
		if (listeners != null) {
			listeners.remove(callback);
		}
	}

	final void setHomepage(String homepage) {
		SharedPreferences.Editor editor = DeviceUtils.getDefaultPrefs(ctx_).edit();
		editor.putString("homepage", homepage);
		editor.commit();
		homepage_ = homepage;
	}

	final void loadPreferences() {
		SharedPreferences prefs = DeviceUtils.getDefaultPrefs(ctx_);
		orientation_ = prefs.getString("orientation", "unspecified");
		homepage_ = prefs.getString("homepage", "http://www.google.com/");

		rememberHistory_ = prefs.getBoolean("remember_history", true);

		autoResetEnable_ = prefs.getBoolean("autoreset_enable", true);
		autoResetOnClose_ = prefs.getBoolean("autoreset_onclose", true);
		// The delay is stored as text. For example "300" becomes 300, while "abc" is caught below
		// and becomes 0.
		final String delay = prefs.getString("autoreset_idle_delay", "0");

		try {
			autoResetIdleDelay_ = Long.parseLong(delay);
		} catch (NumberFormatException e) {
			autoResetIdleDelay_ = 0L;
		}

		// While the constructor runs, no listener is registered yet, so this call does nothing
		// then.
		notifyListeners();
	}

	/**
	 * 非公開コンストラクタ(初期化はinit()を利用する)。
	 *
	 * @param ctx コンテキスト
	 */
	private AppSettings(Context ctx) {
		ctx_ = ctx;
		loadPreferences();
	}
}
