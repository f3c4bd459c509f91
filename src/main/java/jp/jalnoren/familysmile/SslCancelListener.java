/*
 * On dialog cancel, refuses the pending SSL error through its handler and then stops the web
 * view's current load.
 */
package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

final class SslCancelListener implements DialogInterface.OnCancelListener
{
	SslCancelListener(SslErrorHandler h, WebView v) {
		errorHandler = h;
		webView = v;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		errorHandler.cancel();
    	webView.stopLoading();
	}
	
	final SslErrorHandler errorHandler;
	final WebView webView;
}
