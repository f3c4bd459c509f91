/*
 * Holds fixed lookup data for the app-watch screens: one HLS MIME type, a table from relative
 * activity names to activity classes, and a list of exempt URLs. All three are static finals built
 * when the class loads, and callers only read them.
 */
package jp.jalnoren.familysmile;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.jalnoren.familysmile.appwatch.AlarmSetGuideActivity;
import jp.jalnoren.familysmile.appwatch.AppWatchBlockActivity;
import jp.jalnoren.familysmile.appwatch.AppWatchWarnActivity;
import jp.jalnoren.familysmile.appwatch.DataSaverGuideActivity;
import jp.jalnoren.familysmile.appwatch.DeviceSettingsActivity;
import jp.jalnoren.familysmile.appwatch.DeviceSettingsActivityForOs14;
import jp.jalnoren.familysmile.appwatch.SettingsBlockActivity;

/**
 * アプリトラッキング関連の定数定義。
 */
public final class AppWatchConstants
{
	/** HLS形式のMIMEタイプ */
	public static final String[] HLS_MIME_TYPES =
	{
		"application/x-mpegurl"
	};

	/**
	 * 名前と、実装されているActivityクラスの対応表。
	 */
	public static final Map<String, Class<?>> ACTIVITY_CLASSES;

	static
	{
		// Each key starts with a dot and names the activity relative to the app package, so
		// ".appwatch.AppWatchBlockActivity" maps to AppWatchBlockActivity.class. Lookups must use
		// this same dotted relative form.
		AbstractMap map = new ParamMap();
		map.put(".appwatch.AlarmSetGuideActivity", AlarmSetGuideActivity.class);
		map.put(".appwatch.DataSaverGuideActivity", DataSaverGuideActivity.class);

		map.put(".appwatch.AppWatchBlockActivity", AppWatchBlockActivity.class);
		map.put(".appwatch.AppWatchWarnActivity", AppWatchWarnActivity.class);

		map.put(".appwatch.DeviceSettingsActivity", DeviceSettingsActivity.class);
		map.put(".appwatch.DeviceSettingsActivityForOs14", DeviceSettingsActivityForOs14.class);

		map.put(".appwatch.SettingsBlockActivity", SettingsBlockActivity.class);
		// The field is assigned only after every entry has been added, so it is set once with the
		// complete table.
		ACTIVITY_CLASSES = map;
	}


	/**
	 * 例外URL一覧
	 */
	public static final List<String> EXEMPT_URLS = Arrays.asList
	(
		"http://dengon.docomo.ne.jp",
		"http://dengon.ezweb.ne.jp",
		"http://dengon.softbank.ne.jp",
		"http://dengon.ymobile.jp",

		"https://www.web171.jp/",
		"http://www.google.org/personfinder/japan",
		"https://www.google.org/personfinder/japan",

		"http://www.kddi.com/app-policy/android/app-policy-abst-SafetyFilter-1.1.html",
		"https://www.kddi.com/app-policy/android/app-policy-abst-SafetyFilter-1.1.html",
		"https://www.au.com/support/",
		"https://www.au.com/mobile/anti-disaster/",
		"http://www.uqwimax.jp",
		"https://www.uqwimax.jp"
	);
}
