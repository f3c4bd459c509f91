/*
 * A bare LinearLayout subclass with only a single-Context constructor.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.widget.LinearLayout;

final class HeaderLayout extends LinearLayout {

    public HeaderLayout(Context context) {
        super(context);
    }

}
