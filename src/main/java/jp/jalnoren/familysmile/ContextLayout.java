/*
 * A plain LinearLayout subclass that adds nothing beyond the single-Context constructor.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.widget.LinearLayout;

final class ContextLayout extends android.widget.LinearLayout {

    public ContextLayout(Context context) {
        super(context);
    }

}
