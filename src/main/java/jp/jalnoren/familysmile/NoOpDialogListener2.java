/*
 * A dialog click listener that ignores every click, since its onClick body is empty.
 */
package jp.jalnoren.familysmile;

import android.content.DialogInterface;

final class NoOpDialogListener2 implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {}

  public NoOpDialogListener2() {}
}
