package jp.jalnoren.familysmile;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

final class BookmarkItemClickListener2 implements AdapterView.OnItemClickListener {
    BookmarkItemClickListener2(BookmarksActivity bookmarksActivity) {
        this.activity = bookmarksActivity;
    }

    final BookmarksActivity activity;

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        BookmarksActivity bookmarksActivity = this.activity;
        try {
            bookmarksActivity.setResult(-1, bookmarksActivity.historyAdapter.getItemIntent(i));
            bookmarksActivity.finish();
        } catch (Exception e) {
            bookmarksActivity.setResult(-1, new Intent("android.intent.action.VIEW", Uri.parse("about:blank")));
            bookmarksActivity.finish();
        }
    }
}
