package jp.jalnoren.familysmile.popularapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles system dialog broadcasts - closes the activity without saving if the home button
 * is pressed.
 *
 */
final class HomeKeyReceiver extends BroadcastReceiver
{
    // the activity.
    final PopularAppListActivity activity;

    HomeKeyReceiver(PopularAppListActivity activity)
    {
        super();
        this.activity = activity ;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        final String reason = intent.getStringExtra( "reason" );
        // Only the home key reason closes the screen. Other reasons for closing system dialogs are
        // ignored.
        if ((reason != null) && "homekey" .equals ( reason ) ) {
            // Same as Cancel: the result is CANCELED and nothing is saved.
            activity.processNegativeButton( null );
        }
    }
}
