/*
 * Handles dialog confirmations of three kinds. Kind 0 sends a release request for a URL. Kind 1
 * cancels an SSL error and stops the WebView loading. Any other kind asks the download service to
 * cancel an item.
 */
package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import jp.jalnoren.familysmile.downloads.DownloadsServiceV11;

/**
 * 
 * 共通的な処理のDialog用 OnClickListener
 * (URL の解除申請(0)、SSL エラーでの読み込み中止(1)、ダウンロードの中止(2))
 *
 */
final class UrlDialogClickListener implements DialogInterface.OnClickListener {
	private final Object target;
	private final KeyEvent.Callback owner;
	private final int kind;


	/**
	 * C'tor
	 * 
	 * @param handler
	 *            SSL エラーを処理するハンドラ
	 * @param webView
	 *            読み込みを中止する WebView
	 */
	public UrlDialogClickListener(SslErrorHandler handler, WebView webView) {
		// This constructor always selects the SSL kind, with the handler as target and the WebView
		// as owner.
		this.kind = 1;
		this.target = handler;
		this.owner = webView;
	}

	/**
	 * C'tor
	 * 
	 * @param activity
	 *            Event の処理を行う Activity
	 * @param url
	 *            ダウンロードを行う URL、またはダウンロードの Intent
	 * @param kind
	 *            処理の種類
	 */
	public UrlDialogClickListener(final MainActivity activity, final Object url, int kind) {
		// For kind 0, url must be a String; for any kind other than 0 or 1 it must be an Intent
		// carrying "item_id".
		this.kind = kind;
		this.owner = activity;
		this.target = url;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch(kind){
		case 0: {
			final MainActivity activity = (MainActivity) owner;
			// No release request is sent when there is no active WebView.
			if (null != activity.tabManager.getActiveWebView()) {
				new UrlReleaseRequestTask(activity, (String) target).execute();
			}
			break;
		}
		case 1: {
			SslErrorHandler handler = (SslErrorHandler)target;
			WebView webview = (WebView)owner;
			// The handler is cancelled first, and then the page load is stopped.
			handler.cancel();
			webview.stopLoading();
			break;
		}
		default:{
			final MainActivity act = (MainActivity)  owner;

		    Intent intent = (Intent)  target;
		    // A missing "item_id" extra yields 0.
		    final int dlid = intent.getIntExtra("item_id", 0);

		    // キャンセル中にする
		    final Intent cancelIntent = new Intent(act, DownloadsServiceV11.class);
		    cancelIntent.putExtra("action", "jp.jalnoren.familysmile.downloads.DownloadsServiceV11.ACTION_CANCEL_DOWNLOAD");
		    cancelIntent.putExtra("item_id", dlid);
		    act.startService(cancelIntent);
			break;
		}
		}
	}
}
