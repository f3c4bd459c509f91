package jp.jalnoren.familysmile;

final class AccountInfo
{
	String address;
	String label;
	String token;
	String secret;
	long expiryTime = -1;
}
