/*
 * View click handler that forwards every click to the block activity's goToHome, whichever view
 * was clicked.
 */
package jp.jalnoren.familysmile.appwatch;

import android.view.View;

final class GoHomeClickListener implements View.OnClickListener
{
    final AppWatchBlockActivity activity;

    GoHomeClickListener(AppWatchBlockActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        activity.goToHome();
    }
}
