/*
 * A dialog click listener that ignores every click, for buttons that need a listener but no
 * action.
 */
package jp.jalnoren.familysmile;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {

    public NoOpDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

}
