/*
 * Dialog click handler that opens a second dialog showing the certificate behind an SSL error.
 * onClick inflates the certificate layout into a scrolling CertificateView, fills in the subject
 * and issuer name parts and the validity dates when a certificate exists, and then shows the
 * dialog. Both OK and cancel pass the same web view, client, handler and error to a new
 * SslErrorDialogListener, so that listener decides how the error is resolved.
 */
package jp.jalnoren.familysmile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

final class CertificateDialogListener implements DialogInterface.OnClickListener
{
	CertificateDialogListener(MainActivity activity, WebView webView, WebViewClient webViewClient, SslErrorHandler errorHandler, SslError sslError)
	{
		this.activity = activity;
		this.webView = webView;
		this.webViewClient = webViewClient;
		this.errorHandler = errorHandler;
		this.sslError = sslError;
	}
	
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
		MainActivity activity = this.activity;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(R.string.cert_title);
    	SslError error = sslError;
		SslCertificate cert = error.getCertificate();
		CertificateView layout = new CertificateView(activity);
		// inflate attaches the layout's views under layout, which is why findViewById on layout
		// finds the text fields below.
		View.inflate(activity, R.layout.certificate, layout);

		// With no certificate the dialog still opens, showing the layout's fields unfilled.
		if(null != cert) {
			SslCertificate.DName dName;
			// 発行先
			dName = cert.getIssuedTo();
			// The issued-to and issued-by blocks are each skipped independently when their DName
			// is null.
			if(null != dName) {
				TextView textView = (TextView)layout.findViewById(R.id.text_to_common_name);
				textView.setText(dName.getCName()); // CN=
				textView = (TextView)layout.findViewById(R.id.text_to_org_name);
				textView.setText(dName.getOName()); // O=
				textView = (TextView)layout.findViewById(R.id.text_to_org_unit);
				textView.setText(dName.getUName()); // OU=
			}
			// 発行元
			dName = cert.getIssuedBy();
			if(null != dName) {
				TextView textView = (TextView)layout.findViewById(R.id.text_by_common_name);
				textView.setText(dName.getCName()); // CN=
				textView = (TextView)layout.findViewById(R.id.text_by_org_name);
				textView.setText(dName.getOName()); // O=
				textView = (TextView)layout.findViewById(R.id.text_by_org_unit);
				textView.setText(dName.getUName()); // OU=
			}
			// 発行日
			TextView textView = (TextView)layout.findViewById(R.id.text_issued_on);
			// getDateFormat gives the device's locale-specific date-only format, so the validity
			// dates show no time of day.
			java.text.DateFormat dateFormat = DateFormat.getDateFormat(activity);
			String str = dateFormat.format(cert.getValidNotBeforeDate());
			textView.setText(str);
			// 有効期限
			textView = (TextView)layout.findViewById(R.id.text_expires_on);
			str = dateFormat.format(cert.getValidNotAfterDate());
			textView.setText(str);
		}

    	// 認証する
		builder.setView(layout)
			.setPositiveButton(android.R.string.ok, new SslErrorDialogListener(webViewClient, webView, errorHandler, error))
			.setOnCancelListener(new SslErrorDialogListener(webViewClient, webView, errorHandler, error))
    		.show();
    }

	private final MainActivity activity;
    private final WebViewClient webViewClient;
	private final SslErrorHandler errorHandler;
	private final WebView webView;
    private final SslError sslError;
}
