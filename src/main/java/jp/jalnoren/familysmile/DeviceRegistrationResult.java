package jp.jalnoren.familysmile;

/**
 * 端末登録リクエスト処理結果
 */
enum DeviceRegistrationResult
{
	// 正常終了
	SUCCEEDED,
	// 接続エラー
	ERROR_NETWORK,
	// メンテナンス
	ERROR_UNDER_MAINTENANCE,
	// 契約エラー
	ERROR_BILLING,
	// ログインエラー
	ERROR_LOGIN,
	// 回線管理登録エラー
	ERROR_MANAGEMENT,
}
