/*
 * Reloads the WebView that failed and shows the activity's progress bar in indeterminate mode,
 * reaching the activity through the outer client.
 */
package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * エラー時のダイアログ表示の再表示ボタン
 */
final class ReloadOnClickListener implements DialogInterface.OnClickListener {

	final PrivacyPolicyWebViewClient outer;
	final WebView webView;

	ReloadOnClickListener(final PrivacyPolicyWebViewClient outer, final WebView webView) {
		this.outer = outer;
		this.webView = webView;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		webView.reload();
		ProgressBar pb = (ProgressBar) outer.activity.findViewById(R.id.privacy_policy_progress);
		pb.setVisibility(View.VISIBLE);
		// The bar stays indeterminate until PrivacyPolicyWebViewClient.onPageStarted switches it
		// to determinate.
		pb.setIndeterminate(true);
	}
}
