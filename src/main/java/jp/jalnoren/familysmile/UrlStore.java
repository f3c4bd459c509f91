package jp.jalnoren.familysmile;

import android.content.Context;

import filter.model.FilterRequest;
import support.DeviceUtils;

/**
 * 接続先URLの表と認証方式
 */
public final class UrlStore {

	private static final UrlStore INSTANCE = new UrlStore();

	/**
	 * 番号ごとのURL (2: サービスサイト(Cookieのドメイン), 3: サービスログイン, 4: 管理者IDログイン, 5: 一時パスワード確認,
	 * 6: 購入確認, 7: 購入サイト, 8: 登録・変更サイト, 9: 解約サイト) と 10: サービスサイトのCookieの値
	 */
	private final String[] urls = new String[11];

	/** 番号ごとの状態表示ページ (2: フィルタリング状態) */
	private final String[] statusUrls = new String[3];

	private Context context;

	private UrlStore() {
		urls[2] = "https://sp.service.example";
		urls[3] = "https://sp.service.example/manage/service/login.php";
		urls[4] = "https://sp.service.example/manage/service/adminLogin.php";
		urls[5] = "https://sp.service.example/manage/service/checkPassword.php";
		urls[6] = "https://sp.service.example/manage/service/checkPurchase.php";
		urls[7] = "https://sp.service.example/purchase.php";
		urls[8] = "https://sp.service.example/regist.php";
		urls[9] = "https://sp.service.example/cancel.php";
		urls[10] = "PHPSESSID=";
		statusUrls[2] = "https://sp.service.example/filter_status.php";
	}

	/** FamilySmile.onCreateで初期化する */
	static void init(Context context) {
		INSTANCE.context = context.getApplicationContext();
	}

	public static UrlStore getInstance() {
		return INSTANCE;
	}

	/** URL(サーバの設定があればその向け先)。10はCookieの値 */
	public String getUrl(int index) {
		return index == 10 ? urls[index] : FilterRequest.serverUrl(urls[index]);
	}

	public String getStatusUrl(int index) {
		return FilterRequest.serverUrl(statusUrls[index]);
	}

	/** 認証方式 (0: 未選択, 1: 電話番号認証, 2: au ID認証)。購入・登録サイトではキャリアの種別になる */
	public int getMode() {
		return DeviceUtils.getDefaultPrefs(context).getInt("auth_mode", 0);
	}

	public void setMode(int mode) {
		DeviceUtils.getDefaultPrefs(context).edit().putInt("auth_mode", mode).commit();
	}

	/** 認証方式を消去する */
	public void clear() {
		DeviceUtils.getDefaultPrefs(context).edit().remove("auth_mode").commit();
	}
}
