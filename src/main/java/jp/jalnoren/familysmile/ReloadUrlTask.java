package jp.jalnoren.familysmile;

import android.webkit.WebView;

/**
 * 認証チェック後、表示中のページを再読み込みするタスク。
 */
final class ReloadUrlTask extends AuthCheckTask
{
	ReloadUrlTask(MainActivity activity, String url)
	{
		super(activity, url);
	}

	@Override
	protected final void onAuthorized(String url)
	{
		WebView webView = activity.tabManager.getActiveWebView();
		if(webView != null)
			webView.reload();
	}
}
