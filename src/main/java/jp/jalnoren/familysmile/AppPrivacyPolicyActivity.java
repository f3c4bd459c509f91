package jp.jalnoren.familysmile;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

/**
 * プライバシーポリシーの同意画面。
 * 同意するとRESULT_OK、同意しない場合と読み込みエラーで閉じた場合は99を返す。
 */
public class AppPrivacyPolicyActivity extends Activity {

	WebView webView;
	AlertDialog errorDialog;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_privacy_policy);

		webView = (WebView) findViewById(R.id.privacy_policy_webview);
		webView.setWebViewClient(new PrivacyPolicyWebViewClient(this));
		webView.setWebChromeClient(new PrivacyPolicyChromeClient(this));
		webView.loadUrl("https://www.carrier.example/app-policy/android/app-policy-abst-SafetyFilter-1.1.html");

		((Button) findViewById(R.id.button_accept)).setOnClickListener(new PermissionClickListener(this, 1));
		((Button) findViewById(R.id.button_decline)).setOnClickListener(new ResultClickListener(this, 1));
	}

	@Override
	protected final void onDestroy() {
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		super.onDestroy();
	}
}
