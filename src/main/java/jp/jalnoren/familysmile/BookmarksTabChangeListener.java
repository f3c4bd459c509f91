package jp.jalnoren.familysmile;

import android.widget.TabHost;

final class BookmarksTabChangeListener implements TabHost.OnTabChangeListener {
    BookmarksTabChangeListener(BookmarksActivity bookmarksActivity) {
        this.activity = bookmarksActivity;
    }

    final BookmarksActivity activity;

    @Override
    public final void onTabChanged(String tabId) {
        if ("tabBookmarks".equals(tabId)) {
            if (this.activity.bookmarkAdapter == null) {
                BookmarksActivity.initBookmarkList(this.activity);
            } else {
                BookmarksActivity.refreshBookmarks(this.activity);
            }
        } else if ("tabHistory".equals(tabId)) {
            if (this.activity.historyAdapter == null) {
                BookmarksActivity.initHistoryList(this.activity);
            } else {
                BookmarksActivity.refreshHistory(this.activity);
            }
        }
    }
}
