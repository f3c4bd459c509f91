/*
 * Click handler that just closes the AccessibilityGuideActivity it was built with, setting no
 * result and doing no other work.
 */
package jp.jalnoren.familysmile.appwatch;

import android.view.View;

final class FinishAccessibilityGuideListener implements View.OnClickListener {
    final AccessibilityGuideActivity activity;

    FinishAccessibilityGuideListener(AccessibilityGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }
}
