package jp.jalnoren.familysmile;

import android.content.Context;
import android.provider.Settings;

import support.DeviceUtils;

/**
 * 登録情報(契約番号、アフィリエイトキー、サーバURL、保護者ID、契約状態)。
 * デフォルトのプリファレンス(ロック解除前にも読めるデバイス保護ストレージ)に保存する。未設定の値は""。
 */
public final class AccountStore {

	private static AccountStore instance;

	private final Context context;

	private AccountStore(Context context) {
		this.context = context;
	}

	/** FamilySmile.onCreateで初期化する */
	static synchronized void init(Context context) {
		instance = new AccountStore(context.getApplicationContext());
	}

	public static synchronized AccountStore getInstance() {
		return instance;
	}

	private String get(String key) {
		return DeviceUtils.getDefaultPrefs(context).getString(key, "");
	}

	/** 契約番号(term id) */
	public String getAccountId() {
		return get("account_id");
	}

	/** 端末ID(ANDROID_ID) */
	public String getDeviceId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** アフィリエイトキー: ログインで得たトークン。サーバはこれで端末を識別する。シリアル番号として表示する */
	public String getAffiliateKey() {
		return get("affiliate_key");
	}

	/** サーバのURL: ログインで得たホスト */
	public String getServerUrl() {
		return get("server_url");
	}

	/** 保護者ID(fs_id)。保護者が未登録なら"" */
	public String getAdminId() {
		return get("admin_id");
	}

	/** 未登録(認証が必要)か */
	public boolean isAuthRequired() {
		return getAccountId().length() == 0;
	}

	/** フィルタリング停止中(未登録、または契約状態が保存されていない)か */
	public boolean isStopped() {
		return isAuthRequired() || get("contract_status").length() == 0;
	}

	/** 購入確認で得た契約状態を保存する */
	public void setContractStatus(String status) {
		DeviceUtils.putPrefString(context, "contract_status", status);
	}

	/** 登録完了時に保存する */
	void save(String accountId, String affiliateKey, String serverUrl) {
		DeviceUtils.getDefaultPrefs(context).edit()
				.putString("account_id", accountId)
				.putString("affiliate_key", affiliateKey)
				.putString("server_url", serverUrl)
				.commit();
	}

	void setAdminId(String adminId) {
		DeviceUtils.putPrefString(context, "admin_id", adminId);
	}

	/** 登録情報を消去する */
	public void clear() {
		DeviceUtils.getDefaultPrefs(context).edit()
				.remove("account_id")
				.remove("affiliate_key")
				.remove("server_url")
				.remove("admin_id")
				.remove("contract_status")
				.commit();
	}
}
