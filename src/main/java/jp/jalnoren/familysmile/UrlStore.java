package jp.jalnoren.familysmile;

/**
 * 接続先URLの表
 */
public final class UrlStore {

	private static final UrlStore INSTANCE = new UrlStore();

	/** 番号ごとのURL (3: サービスログイン, 4: 管理者IDログイン, 5: 一時パスワード確認, 6: 購入確認) */
	private final String[] urls = new String[11];

	private UrlStore() {
		urls[3] = "https://sp.service.example/manage/service/login.php";
		urls[4] = "https://sp.service.example/manage/service/adminLogin.php";
		urls[5] = "https://sp.service.example/manage/service/checkPassword.php";
		urls[6] = "https://sp.service.example/manage/service/checkPurchase.php";
	}

	public static UrlStore getInstance() {
		return INSTANCE;
	}

	public String getUrl(int index) {
		return urls[index];
	}
}
