package jp.jalnoren.familysmile;

import android.view.MenuItem;
import android.widget.PopupMenu;

final class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    PopupMenuItemListener(MainMenuButtonListener mainMenuButtonListener) {
        this.menuHost = mainMenuButtonListener;
    }

    final MainMenuButtonListener menuHost;

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // Popup items share the options-menu handling, so both menus behave alike.
        return this.menuHost.activity.onOptionsItemSelected(menuItem);
    }
}
