/*
 * Builds the window list panel: it inflates R.layout.windows into this layout, then attaches a
 * WindowListAdapter and a DrawerItemClickListener to its list.
 */
package jp.jalnoren.familysmile;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

final class WindowsListLayout extends LinearLayout {

    final MainActivity activity;

    public WindowsListLayout(MainActivity context) {
        super(context);

        this.activity = context;

        WindowListAdapter windowListAdapter = new WindowListAdapter(this);

        View.inflate(context, R.layout.windows, this);

        // The list exists only after the inflate above.
        ListView list = (ListView) this.findViewById(R.id.list);
        list.setAdapter(windowListAdapter);
        list.setOnItemClickListener(new DrawerItemClickListener(this));
    }

}
