package jp.jalnoren.familysmile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

final class HistoryItemClickListener implements AdapterView.OnItemClickListener {
    HistoryItemClickListener(BookmarksActivity bookmarksActivity) {
        this.activity = bookmarksActivity;
    }

    final BookmarksActivity activity;

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        BookmarksActivity bookmarksActivity = this.activity;
        try {
            bookmarksActivity.setResult(Activity.RESULT_OK, bookmarksActivity.historyAdapter.getItemIntent(position));
            bookmarksActivity.finish();
        } catch (Exception e) {
            bookmarksActivity.setResult(Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank")));
            bookmarksActivity.finish();
        }
    }
}
