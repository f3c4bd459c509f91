package jp.jalnoren.familysmile;

/**
 * コールバック インターフェース
 */
interface ResultCallback
{
	void onResult(final AppSettings result);
}
