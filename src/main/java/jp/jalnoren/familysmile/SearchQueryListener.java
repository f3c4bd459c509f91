package jp.jalnoren.familysmile;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;

final class SearchQueryListener implements SearchView.OnQueryTextListener {

    final MainActivity activity;

    SearchQueryListener(final MainActivity argActivity) {
        this.activity = argActivity;
    }

    @Override
    public final boolean onQueryTextChange(final String newText) {
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(final String query) {
        final MainActivity my = activity;
        my.findViewById(R.id.locationbar).setVisibility(View.VISIBLE);
        my.findViewById(R.id.searchView).setVisibility(View.GONE);
        Intent searchIntent = new Intent(my, MainActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra(SearchManager.QUERY, query);
        my.startActivity(searchIntent);
        return true;
    }

}
