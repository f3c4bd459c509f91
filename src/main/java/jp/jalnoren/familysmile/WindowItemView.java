/*
 * A list row that inflates R.layout.window into itself; its owner adapter's count later decides
 * the row's close button.
 */
package jp.jalnoren.familysmile;

import android.view.View;
import android.widget.LinearLayout;

final class WindowItemView extends android.widget.LinearLayout {

    final WindowListAdapter owner;

    WindowItemView(WindowListAdapter owner, MainActivity context) {
        super(context);

        this.owner = owner;

        View.inflate(context, R.layout.window, this);
    }

}
