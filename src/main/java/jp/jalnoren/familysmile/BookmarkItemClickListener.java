package jp.jalnoren.familysmile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class BookmarkItemClickListener implements AdapterView.OnItemClickListener {
    final BookmarksActivity activity;

    BookmarkItemClickListener(BookmarksActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BookmarksActivity activity = this.activity;
        // ブックマークなら開き、フォルダ行なら一覧を切り替える
        Intent intent = activity.bookmarkAdapter.openItem(position);
        if (intent != null) {
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            activity.bookmarkAdapter.notifyDataSetChanged();
        }
    }
}
