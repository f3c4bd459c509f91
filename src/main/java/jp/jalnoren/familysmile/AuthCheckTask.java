/*
 * Runs a URL policy check off the UI thread, then chooses on the UI thread whether to load the
 * page, show the block page or report an auth failure. onPreExecute shows an indeterminate
 * progress bar. doInBackground waits out any pending refresh and asks the application for the
 * URL's policy. onPostExecute hides the bar and either hands the URL to the subclass's
 * onAuthorized or stops. A null result means no check ran, and the URL is still passed on unless
 * the license state is 4.
 */
package jp.jalnoren.familysmile;

import android.os.AsyncTask;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.ProgressBar;

import filter.model.FilterConfig;

/**
 * 認証チェック処理の基底クラス。
 * このクラスは、おおざっぱに次の２つの段階の直列処理を含んでいる。
 * （１）認証チェックそのもの
 * （２）チェック結果による画面の切り替え。
 */
abstract class AuthCheckTask extends AsyncTask<Void, Void, Pair<Boolean, FilterConfig>>
{
	private String  url;
	final MainActivity activity;
	/** ページロード時のリファラを有効にするかどうか。 */
	protected boolean useReferer;

	/**
	 * リファラを使うかどうかを指定するコンストラクタ。
	 * @param activity
	 * @param url
	 * @param useReferer
	 */
	AuthCheckTask(MainActivity activity, String url, boolean useReferer)
	{
		this.activity = activity;
		this.url = url;
		this.useReferer = useReferer;
	}

	/**
	 * 通常のコンストラクタ。
	 * リファラを有効にする。
	 * @param activity
	 * @param url
	 */
	AuthCheckTask(MainActivity activity, String url)
	{
		this.activity = activity;
		this.url = url;

		useReferer = true;
	}

	/**
	 * 認証チェックの結果、表示してよい場合にコールされる。
	 * @param url
	 */
	protected abstract void onAuthorized(String url);

	@Override
	protected final void onPreExecute()
	{
		// プログレスバー
		ProgressBar progressBar = activity.findViewById(R.id.progress);
		if(progressBar != null)
		{
			progressBar.setVisibility(ProgressBar.VISIBLE);
			progressBar.setIndeterminate(true);
		}
	}

	@Override
	protected final Pair<Boolean, FilterConfig> doInBackground(Void... v)
	{
		// 戻り値の定義：
		// 第一要素   : 認証において問題が無ければTrue、問題があればFalse。
		// 第二要素 : 認証結果の設定。無ければnull。
		// チェックを行わなかった場合はnull。
		Pair<Boolean, FilterConfig> result = null;

		// ネットワークが繋がっていない場合は何もしない。
		if(activity.networkAvailable == false)
			return result;

		/////////////////////////////////////////////////////
		// リモートリフレッシュ作業中は待機する。
		int i;
		// Polls up to 10 times, one second apart, while a refresh is pending, so the check waits
		// at most about 10 seconds.
		for(i = 0;i < 10;i++)
		{
			if(((FamilySmile)activity.getApplication()).isPendingRefresh() == true)
			{
				try { Thread.sleep(1000); } catch(InterruptedException ie) {}
			}
			else
			{
				break;
			}
		}

		// i reaches 10 only when every poll still saw a pending refresh. In that case the check is
		// skipped and null is returned.
		if(i == 10)
			return result;

		// ライセンス状態が3でなければ認証チェックを行わない。
		if(3 != ((FamilySmile)activity.getApplication()).getLicenseState())
			return result;

		// 認証チェックを実行する。
		for(i = 0;i < 2;++i)
		{
			result = ((FamilySmile)activity.getApplication()).checkUrlPolicy(url);
			// A single retry after 500 ms happens only when the first answer is a denial with a
			// disabled config. Any other first answer, including null, ends the loop, and the
			// second answer is kept whatever it is.
			if(i == 0
					&& result != null
					&& result.first == false
					&& result.second != null
					&& result.second.enabled == false)
			{
				// 初回の結果がこの場合に限り、0.5秒待って再試行する。
				try { Thread.sleep(500); } catch(InterruptedException ie) {}
			}
			else
			{
				// 再試行不要なのでループを抜ける。
				break;
			}
		}

		return result;
	}

	// ここはUIスレッドで実行される。
	@Override
	protected final void onPostExecute(Pair<Boolean, FilterConfig> result)
	{
		// プログレスバー
		ProgressBar progressBar = activity.findViewById(R.id.progress);
		if(progressBar != null)
		{
			progressBar.setIndeterminate(false);
			progressBar.setVisibility(ProgressBar.INVISIBLE);
		}

		// ライセンス状態が4の場合は認証失敗を通知する。
		final int _4 = 4;
		if(_4 == ((FamilySmile)activity.getApplication()).getLicenseState())
		{
			MainActivity.showAuthFailedDialog(activity);
		}
		else
		{
			if(result != null)
			{
				if(((FamilySmile)activity.getApplication()).isSafeSearchOn())
				{
					// Only the referrer-loading subclass rewrites the URL for safe search. Because
					// the field is reassigned, onAuthorized also receives the rewritten URL.
					if(ReferrerLoadTask.class.isInstance(this))
					{
						url = SearchCookies.rewriteSafeSearch(url);
					}
					SearchCookies.applySearchCookies(url, activity.tabManager.getActiveWindow());
				}

				if(result.first == false)
				{
					// A denial with no config stops here, so nothing is loaded.
					if(result.second == null)
					{
						// 何もしない。
						return;
					}
					// A disabled config falls through to onAuthorized, and so does mode 1. Mode 2
					// shows the block page, and any other mode loads nothing.
					if(result.second.enabled == true)
					{
						switch(result.second.mode)
						{
						case 1:	// そのまま表示する
							break;
						case 2:	// ブロックページを表示する
							WebWindow w = activity.tabManager.getActiveWindow();
							if( w == null )
							{
								// 何もしない。
								return;
							}
							// The blocked URL and the config's "judge" value are stored on the
							// window before the block page is loaded into it.
							w.setBlockedInfo(url, (String)result.second.values.get("judge"));
							WebView webView = w.getWebView();
							if(webView != null)
								webView.loadUrl(((FamilySmile)activity.getApplication()).getBlockPageUrl());
							return;
						default:
							// 何もしない。
							return;
						}
					}
				}
			}
			onAuthorized(url);
		}
	}

};
