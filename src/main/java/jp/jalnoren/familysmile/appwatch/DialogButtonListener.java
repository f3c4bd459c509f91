/*
 * Dialog click handler whose onClick takes no action, so a button using it just closes the dialog
 * through AlertDialog's usual dismiss-on-click handling.
 */
package jp.jalnoren.familysmile.appwatch;

import android.content.DialogInterface;

final class DialogButtonListener implements DialogInterface.OnClickListener
{
    public final int which;

    public DialogButtonListener(int which) {
        this.which = which;
    }

    private final void onPositive(DialogInterface dialog, int id)
    {

    }

    private final void onNegative(DialogInterface dialog, int id)
    {

    }

    private final void onNeutral(DialogInterface dialog, int id)
    {

    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        // No action for any kind.
    }
}
