/*
 * Loads a URL into the active tab after AuthCheckTask allows it. It records the visit on a new
 * thread when location is accepted, and sends the current page's URL as Referer when useReferer is
 * set.
 */
package jp.jalnoren.familysmile;

import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * 認証チェック後、必要ならリファラを付けてURLを読み込むタスク。
 */
final class ReferrerLoadTask extends AuthCheckTask
{
	ReferrerLoadTask(MainActivity activity, String url, boolean useReferer)
	{
		super(activity, url, useReferer);
	}

	@Override
	protected final void onAuthorized(String url)
	{
		WebView webView = activity.tabManager.getActiveWebView();
		// With no active WebView, nothing is loaded and no visit is recorded.
		if(webView == null)
			return;
		FamilySmile fs = (FamilySmile)activity.getApplication();
		// 許可されていれば、別スレッドで訪問を記録する。
		if(fs.isLocationAccepted())
		{
			new Thread(new DispatchRunnable(fs, url, 0)).start();
		}

		if(useReferer)
		{
			WebBackForwardList bfl = webView.copyBackForwardList();
			if(bfl != null && bfl.getCurrentItem() != null)
			{
				String referrer = bfl.getCurrentItem().getUrl();
				// HTTPSのページからHTTPのページへ移る場合はリファラを付けない。
				if(URLUtil.isHttpsUrl(referrer) && URLUtil.isHttpUrl(url))
				{
					// Example: going from an https page to an http URL loads without headers. Any
					// other pairing, such as https to https, sends the Referer.
					webView.loadUrl(url);
				}
				else
				{
					final Map<String, String> headers = new HashMap<String, String>();
					headers.put("Referer", referrer);
					webView.loadUrl(url, headers);
				}
			}
			else
			{
				// No current history item, as in a fresh tab, means there is no referrer to send.
				webView.loadUrl(url);
			}
		}
		else
		{
			webView.loadUrl(url);
		}
	}

}
