/*
 * Keeps the privacy-policy WebView on the policy pages and drives its progress bar and error
 * dialog. Links under the policy path on the fixed host, over http or https, load in place; any
 * other URL is handed to the system as an intent and is never loaded here. The shared progress bar
 * is indeterminate during in-site navigation, determinate from page start and hidden when the page
 * finishes, and the cache is cleared after each page.
 */
package jp.jalnoren.familysmile;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

final class PrivacyPolicyWebViewClient extends WebViewClient {

    final AppPrivacyPolicyActivity activity;

    PrivacyPolicyWebViewClient(final AppPrivacyPolicyActivity activity) {
        this.activity = activity;
    }


    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // A null URL is left to the WebView's default handling.
        if (url == null) {
            return false;
        }

        if (!url.startsWith("http://www.carrier.example/app-policy/")
                && !url.startsWith("https://www.carrier.example/app-policy/")) {

            // 外部サイトの場合はWebViewでは開かない
            try {
                // URI_INTENT_SCHEME parses intent: URIs as well as ordinary links; an ordinary
                // link becomes a view intent for that address.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // ページ側から任意のコンポーネントを起動させない
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (Exception e) {

            }
            // True is returned even when parsing or launching failed, such as when no app matches,
            // so the WebView never loads an outside URL itself.
            return true;
        } else {
            // ローディング状態にする
            ProgressBar pb = activity.findViewById(R.id.privacy_policy_progress);
            pb.setVisibility(View.VISIBLE);
            pb.setIndeterminate(true);

            return false;
        }
    }
    @Override
    public final void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        // ローディングをなくす
        activity.findViewById(R.id.privacy_policy_progress)
                .setVisibility(View.GONE);
        // キャッシュを削除
        activity.webView.clearCache(true);
    }
    @Override
    public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        ProgressBar pb = activity.findViewById(R.id.privacy_policy_progress);
        pb.setVisibility(View.VISIBLE);
        // Switching to determinate mode here lets PrivacyPolicyChromeClient's progress values show
        // after the indeterminate phase that navigation or a retry started.
        pb.setIndeterminate(false);
    }
    @Override
    public final void onReceivedError(
            final WebView view, final WebResourceRequest request, final WebResourceError error) {
        super.onReceivedError(view, request, error);
        // This overload also fires for failed subresources, so checking the stored dialog stops
        // several errors on one page from stacking dialogs. Because cancelling is disabled, the
        // user must choose retry or finish.
        if (activity.errorDialog == null
                || !activity.errorDialog.isShowing()) {//すでに表示中の場合はskip
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.privacy_policy_title_error)//error dialogを表示
                    .setMessage(R.string.privacy_policy_message_error_load)
                    .setCancelable(false)
                    .setPositiveButton(R.string.privacy_policy_error_button_retry
                            , new ReloadOnClickListener(this, view))
                    .setNegativeButton(R.string.privacy_policy_error_button_finish
                            , new ButtonClickListener(0, this));
            activity.errorDialog = builder.show();
        }
    }

}
