/*
 * Maps a tap in the window list to an action on the MainActivity, using whether the tab manager is
 * full.
 */
package jp.jalnoren.familysmile;

import android.view.View;
import android.widget.AdapterView;

final class DrawerItemClickListener implements AdapterView.OnItemClickListener {
  final WindowsListLayout owner;

  DrawerItemClickListener(WindowsListLayout owner) {
    this.owner = owner;
  }

  @Override
  public final void onItemClick(
      AdapterView parent, View view, int position, long id) {
    WindowsListLayout owner = this.owner;
    boolean tabFull = owner.activity.getTabManager().isFull();
    MainActivity activity = owner.activity;
    // While tabs remain free, row 0 opens a new tab at the homepage, and the later rows shift down
    // one: row 3 switches to tab 2.
    if (!tabFull) {
      if (position == 0) {
        activity.openNewTab(AppSettings.getInstance().getHomepage());
        return;
      }
      position -= 1;
    }

    activity.switchToTab(position);
  }
}
