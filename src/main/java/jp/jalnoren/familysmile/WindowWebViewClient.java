package jp.jalnoren.familysmile;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.util.Pair;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.LinkedList;

/**
 * ウィンドウごとの WebViewClient。
 * ページの読み込み状態を記録し、画面の更新やダイアログの表示を MainActivity に任せる。
 */
final class WindowWebViewClient extends WebViewClient
{
	final WebWindow window;

	WindowWebViewClient(WebWindow window)
	{
		this.window = window;
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		window.loading = true;
		if(WebWindow.isCurrentWindow(window))
			window.tabManager.getActivity().onPageStarted(url, favicon);
	}

	@Override
	public final void onPageFinished(WebView view, String url)
	{
		window.loading = false;
		// セーフサーチのために外したクッキーを元に戻す。
		if(window.searchCookiesChanged)
		{
			WebWindow.clearSearchCookiesChanged(window);
			window.restoreSearchCookies();
		}
		// ブロックページに、ブロックしたURLとその理由を渡す。
		if(FamilySmile.getBlockPageUrl().equals(url) && window.blockedUrl != null)
			view.evaluateJavascript("setBlockedInfo(" + JSONObject.quote(window.blockedUrl) + ","
					+ JSONObject.quote(window.blockedCategory) + ")", null);
		if(WebWindow.isCurrentWindow(window))
			window.tabManager.getActivity().onPageFinished(view, url);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		return window.tabManager.getActivity().shouldOverrideUrl(view, url);
	}

	@Override
	public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
	{
		if(AppSettings.getInstance().isRememberHistory())
			new AddHistoryTask(window.tabManager.getActivity(), view.getTitle(), url).execute();
	}

	@Override
	public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
	{
		window.tabManager.getActivity().onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	/*
	 * 証明書に問題がある場合は、続行するか、証明書を見るか、中止するかを選ばせる。
	 */
	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		MainActivity activity = window.tabManager.getActivity();
		new AlertDialog.Builder(activity)
			.setTitle(R.string.ssl_title)
			.setMessage(R.string.ssl_message)
			.setPositiveButton(R.string.ssl_continue, new ClickHandler(0, handler))
			.setNeutralButton(R.string.cert_title, new CertificateDialogListener(activity, view, this, handler, error))
			.setNegativeButton(android.R.string.cancel, new UrlDialogClickListener(handler, view))
			.setOnCancelListener(new SslCancelListener(handler, view))
			.show();
	}

	/*
	 * 表示中のウィンドウならすぐにエラーを表示し、そうでなければウィンドウが選ばれるまで溜めておく。
	 */
	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		if(WebWindow.isCurrentWindow(window))
		{
			WebWindow.showReceivedError(window, errorCode, description);
			return;
		}
		if(window.pendingDialogs == null)
			window.pendingDialogs = new LinkedList();
		window.pendingDialogs.add(new Pair(errorCode, description));
	}

	@Override
	public final void onFormResubmission(WebView view, Message dontResend, Message resend)
	{
		new AlertDialog.Builder(window.tabManager.getActivity())
			.setTitle(R.string.cfm_title)
			.setMessage(R.string.msg_form_resubmit)
			.setPositiveButton(android.R.string.ok, new ButtonClickListener(2, resend))
			.setNegativeButton(android.R.string.cancel, new MainMenuClickListener(1, dontResend))
			.setOnCancelListener(new CancelMessageListener(dontResend))
			.show();
	}
}
