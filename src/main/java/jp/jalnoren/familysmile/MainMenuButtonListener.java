package jp.jalnoren.familysmile;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import support.DeviceUtils;

final class MainMenuButtonListener implements View.OnClickListener {
    public MainMenuButtonListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    public final int action;
    final MainActivity activity;

    @Override
    public final void onClick(View view) {
        // 0 opens the popup menu; any other action reloads the page.
        switch (this.action) {
            case 0:
                // The menu opens only when no authentication is required and device admin is
                // active. Otherwise the click does nothing.
                if (!AccountStore.getInstance().isAuthRequired() && this.activity.isDeviceAdminActive()) {
                    MainActivity mainActivity = this.activity;
                    PopupMenu popupMenu = new PopupMenu(mainActivity, view);
                    Menu menu = popupMenu.getMenu();
                    // Screens that are not large get the phone menu layout.
                    if (!DeviceUtils.isLargeScreen(mainActivity.getApplicationContext())) {
                        popupMenu.getMenuInflater().inflate(R.menu.main_phone, menu);
                    } else {
                        popupMenu.getMenuInflater().inflate(R.menu.main, menu);
                    }

                    mainActivity.updateMenuItems(menu);
                    mainActivity.secondaryMenu = menu;
                    popupMenu.show();
                    // The stop/refresh item is updated after the menu is shown.
                    mainActivity.updateStopRefreshMenu();
                    // Chosen items go to the activity's onOptionsItemSelected.
                    popupMenu.setOnMenuItemClickListener(new PopupMenuItemListener(this));
                }
                return;
            default:
                this.activity.reloadCurrentPage();
                return;
        }
    }
}
