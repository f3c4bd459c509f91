package jp.jalnoren.familysmile;

/**
 * コールバック インターフェース
 * (AppSettings が設定を読み込むたびに通知を受ける)
 */
interface SettingsListener
{
	void onResult(final AppSettings result);
}
