/*
 * When the search view loses focus, the location bar is shown again and the search view is hidden.
 * Gaining focus does nothing.
 */
package jp.jalnoren.familysmile;

import android.view.View;

final class SearchFocusListener implements View.OnFocusChangeListener {
  final MainActivity activity;

  SearchFocusListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onFocusChange(View v, boolean hasFocus) {
    if (!hasFocus) {
      activity.findViewById(R.id.locationbar).setVisibility(View.VISIBLE);
      activity.findViewById(R.id.searchView).setVisibility(View.GONE);
    }
  }
}
