/*
 * A LinearLayout subclass that only passes the context to its superclass.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.widget.LinearLayout;

final class LinearContainer extends LinearLayout {
  public LinearContainer(Context context) {
    super(context);
  }
}
