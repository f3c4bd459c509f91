package jp.jalnoren.familysmile;

/**
 * ログインした利用者の情報。
 */
final class UserInfo {
	/** 利用者ID (契約番号) */
	String userId;
	/** 利用者名 */
	String userName;
}
