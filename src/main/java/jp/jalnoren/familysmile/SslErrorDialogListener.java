package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A button click and a cancel both pass the same error to the wrapped client, so the handler's
 * outcome does not depend on which button was pressed.
 */
final class SslErrorDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    SslErrorDialogListener(WebViewClient webViewClient, WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        this.client = webViewClient;
        this.webView = webView;
        this.errorHandler = sslErrorHandler;
        this.sslError = sslError;
    }

    final WebViewClient client;
    final WebView webView;
    final SslErrorHandler errorHandler;
    final SslError sslError;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.client.onReceivedSslError(webView, this.errorHandler, this.sslError);
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.client.onReceivedSslError(webView, this.errorHandler, this.sslError);
    }
}
