/*
 * Handles the search box. Text changes are left to SearchView's default handling, while a
 * submitted query hides the search view, shows the location bar again and relaunches MainActivity
 * with an ACTION_SEARCH intent carrying the query.
 */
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
        activity.findViewById(R.id.locationbar).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.searchView).setVisibility(View.GONE);
        Intent searchIntent = new Intent(activity, MainActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra(SearchManager.QUERY, query);
        activity.startActivity(searchIntent);
        // Returning true tells SearchView the submit was handled, so it does not start its own
        // search.
        return true;
    }

}
