package jp.jalnoren.familysmile.popularapp;

import android.content.DialogInterface;

/**
 * Does nothing to handle the click event.
 *
 */
final class NoOpClickListener implements DialogInterface.OnClickListener
{
    /**
     * The dialog closes on its own when the button is clicked, and nothing else follows.
     */
    @Override
    public final void onClick( DialogInterface dialog, int which)
    {
        // no-op
    }
}
