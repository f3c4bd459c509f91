/*
 * Dialog click handler that finishes its activity. Kind 0 treats the activity as
 * AppWatchBlockActivity and any other kind as DataSaverGuideActivity; the pressed button is
 * ignored, and an activity of the wrong type throws at the cast.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener
{
    public final int kind;
    final Activity activity;

    public FinishOnClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (kind) {
        case 0:
        {
            AppWatchBlockActivity blockActivity = (AppWatchBlockActivity) activity;

            blockActivity.finish();

            break;
        }
        default:
        {
            DataSaverGuideActivity guideActivity = (DataSaverGuideActivity) activity;

            guideActivity.finish();

            break;
        }
        }
    }
}
