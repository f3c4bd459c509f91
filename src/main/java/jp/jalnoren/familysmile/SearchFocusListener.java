package jp.jalnoren.familysmile;

import android.app.Activity;
import android.view.View;

final class SearchFocusListener implements View.OnFocusChangeListener {
  final MainActivity activity;

  SearchFocusListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onFocusChange(View v, boolean hasFocus) {
    if (!hasFocus) {
      Activity activity = this.activity;
      activity.findViewById(R.id.locationbar).setVisibility(View.VISIBLE);
      activity.findViewById(R.id.searchView).setVisibility(View.GONE);
    }
  }
}
