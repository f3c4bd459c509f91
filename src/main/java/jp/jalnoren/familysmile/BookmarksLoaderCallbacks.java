/*
 * Connects a CursorLoader over NSDBProvider to the bookmark adapter. A finished load hands the
 * cursor over, watches the content URI, rebuilds the current folder and asks the activity to
 * expand its history group; a reset clears the cursor.
 */
package jp.jalnoren.familysmile;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

final class BookmarksLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

	final BookmarkListAdapter adapter;

	BookmarksLoaderCallbacks(BookmarkListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.cursor = cursor;

		// Watching CONTENT_URI lets later provider changes reach this cursor.
		adapter.cursor.setNotificationUri(adapter.activity.getContentResolver(), NSDBProvider.CONTENT_URI);

		adapter.reload();
		adapter.notifyDataSetChanged();

		adapter.activity.expandHistoryGroup(loader);
	}

    @Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads rows of types 1, 2 and 3 ordered by parent and position, which gives loadFolder
        // its item order.
        return new CursorLoader(adapter.activity, NSDBProvider.CONTENT_URI, null, "type=1 OR type=3 OR type=2", null, "parent_id ASC, position ASC");
    }

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		adapter.cursor = null;
	}
}
