/*
 * Copies the privacy-policy WebView's loading progress onto the activity's privacy_policy_progress
 * bar, looking the bar up on each callback.
 */
package jp.jalnoren.familysmile;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

final class PrivacyPolicyChromeClient extends WebChromeClient {

    final AppPrivacyPolicyActivity activity;

    PrivacyPolicyChromeClient(final AppPrivacyPolicyActivity activity) {
        this.activity = activity;
    }

    /**
     * The value is clamped to 0..100, so 120 shows as 100 and -5 shows as 0.
     */
    @Override
    public final void onProgressChanged(final WebView view, final int newProgress) {
    //ProgressBarにロード状態を設定
        ((ProgressBar) activity.findViewById(R.id.privacy_policy_progress))
            .setProgress(Math.max(0, Math.min(100, newProgress)));
    }
}
