package jp.jalnoren.familysmile.appwatch;

import android.view.View;

final class AppWatchDetailClickListener implements View.OnClickListener
{
    final AppWatchBlockActivity activity;

    AppWatchDetailClickListener(AppWatchBlockActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        activity.goToHome();
    }
}
