package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;

import support.DeviceUtils;

/**
 * 認証ダイアログのサインイン時処理
 *
 */
final class AuthSignInListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	final View view;
	final String host;
	final String realm;
	final HttpAuthHandler authHandler;

	AuthSignInListener(MainActivity activity, View view, String host, String realm, HttpAuthHandler ahh)
	{
		this.activity = activity;
		this.view = view;
		this.host = host;
		this.realm = realm;
		authHandler = ahh;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		String username = ((EditText) view.findViewById(R.id.edit_username)).getText().toString();
		String password = ((EditText) view.findViewById(R.id.edit_password)).getText().toString();
		MainActivity activity = this.activity;

		// 次回の認証要求で使えるように保存する。
		if (DeviceUtils.isApi29OrLater()) {
			WebViewDatabase.getInstance(activity.getApplicationContext())
					.setHttpAuthUsernamePassword(host, realm, username, password);
		} else {
			WebView webView = activity.tabManager.getActiveWebView();
			if (webView != null) {
				webView.setHttpAuthUsernamePassword(host, realm, username, password);
			}
		}
		authHandler.proceed(username, password);

		MainActivity.clearHttpAuthHandler(activity);
		MainActivity.clearHttpAuthHost(activity);
		MainActivity.clearHttpAuthRealm(activity);
		MainActivity.clearHttpAuthDialog(activity);
	}
}
