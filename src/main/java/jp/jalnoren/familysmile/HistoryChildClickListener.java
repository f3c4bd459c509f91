/*
 * A click on a history child item hands that child's intent back to the caller as RESULT_OK and
 * closes the BookmarksActivity.
 */
package jp.jalnoren.familysmile;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

final class HistoryChildClickListener implements ExpandableListView.OnChildClickListener {
  final BookmarksActivity activity;

  HistoryChildClickListener(BookmarksActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onChildClick(
      ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    BookmarksActivity activity = this.activity;
    activity.setResult(Activity.RESULT_OK,
        activity.historyAdapter.getChildIntent(groupPosition, childPosition));
    activity.finish();
    // Returning true marks the click as handled.
    return true;
  }
}
