/*
 * Shows one bookmark folder as list rows built from a cursor that BookmarksLoaderCallbacks
 * supplies. Row 0 is the add-bookmark row. Inside a non-root folder, row 1 leads back to the
 * parent folder. Remaining rows map to the items gathered by loadFolder. openItem turns a tapped
 * row into adding, going up, entering a folder, or a VIEW intent for a URL. The cursor must be set
 * before loadFolder or reload runs.
 */
package jp.jalnoren.familysmile;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import support.DeviceUtils;

final class BookmarkListAdapter extends BaseAdapter {

	final BookmarksActivity activity;
	/**
	 * Children of the current folder, kept in cursor order, which the loader sorts by parent_id
	 * then position.
	 */
	private ArrayList<BookmarkItem> items;

	/**
	 * Assigned in onLoadFinished and set to null in onLoaderReset.
	 */
	Cursor cursor;

	/**
	 * 0 marks the root folder and decides whether a parent-folder row is shown.
	 */
	private int folderId = 0;
	private int parentId = 0;
	private String folderTitle;

	public final int getParentId() {
		return parentId;
	}

	public final int getFolderId() {
		return folderId;
	}

	final boolean isParentFolderRow(int position) {
		return 0 != folderId && 1 == position;
	}

	/**
	 * Scans the whole cursor once: the row whose _id equals id supplies the parent id and title,
	 * and rows whose parent_id equals id become items; if no row has that id, as for root 0,
	 * parentId stays 0 and the title stays empty.
	 */
	final void loadFolder(int id) {
		folderId = id;
		items.clear();
		parentId = 0;
		folderTitle = "";

		// 列: 0=_id, 1=type, 2=parent_id, 3=position, 4=title, 5=url, 8=date, 9=favicon
		if (cursor.moveToFirst()) {
			do {
				if (id == cursor.getInt(0)) {
					parentId = cursor.getInt(2);
					folderTitle = cursor.getString(4);
				}

				if (id == cursor.getInt(2)) {
					final String title = cursor.getString(4);
					final String url = cursor.getString(5);
					final byte[] favicon = cursor.getBlob(9);
					// Read and discarded, as is the position column two lines below.
					cursor.getInt(8);
					final int type = cursor.getInt(1);
					final int parent = cursor.getInt(2);
					cursor.getInt(3);
					final int _id = cursor.getInt(0);
					items.add(new BookmarkItem(title, url, favicon, type, parent, _id));
				}
			} while (cursor.moveToNext());
		}
	}

	/**
	 * C'tor
	 * 
	 * @param activity Activity
	 */
	BookmarkListAdapter(BookmarksActivity activity) {
		this.activity = activity;
		this.items = new ArrayList<BookmarkItem>();

        // Loader id 0; its callbacks set the cursor and call reload when data arrives.
        activity.getLoaderManager().initLoader(0, null, new BookmarksLoaderCallbacks(this));
	}

	@Override
	public final int getCount() {
		// At root only the add row is extra, so 3 items give 4 rows; in a sub-folder the parent
		// row adds one more, giving 5.
		if (folderId == 0) {
			return items.size() + 1;
		}
		return items.size() + 1 + 1;
	}

	@Override
	public final Object getItem(int position) {
		if (position == 0) {
			// ダミー
			return null;
		}

		if (folderId == 0) {
			// ルートフォルダ
			return items.get(position - 1);
		}

		// 子フォルダ
		if (1 == position) {
			// 親フォルダ行
			return null;
		}

		// Rows 0 and 1 are taken, so position 2 maps to items[0].
		return items.get(position - 2);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final BookmarksActivity activity = this.activity;
		View entry = convertView;
		// Each call first ensures a HeaderLayout, reusing convertView only when it is one, so the
		// item rows below can cast entry.
		if (null == entry || !(entry instanceof HeaderLayout)) {
			entry = new HeaderLayout(activity);
			View.inflate(activity, R.layout.bookmark, (HeaderLayout)entry);

			if (DeviceUtils.isApi24OrLater()) {
				final TypedValue tv = new TypedValue();
				activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
				entry.setBackgroundResource(tv.resourceId);
			}
		}

		if (position == 0) {
			// 先頭行はブックマーク追加
			if (null == entry || !(entry instanceof ContextLayout)) {
				entry = new ContextLayout(activity);
				View.inflate(activity, R.layout.bookmarks_add, (ContextLayout)entry);

				if (DeviceUtils.isApi24OrLater()) {
					final TypedValue tv = new TypedValue();
					activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
					entry.setBackgroundResource(tv.resourceId);
				}
			}

			// The URL text is filled only when the activity was opened with a URL.
			if (null != activity.getIntentUrl()) {
				final ContextLayout addLayout = (ContextLayout)entry;
				final String url = activity.getIntentUrl();

				final TextView header = (TextView)addLayout.findViewById(R.id.text_url);
				header.setText(url);
			}

			return entry;
		}

		if (0 != folderId && 1 == position) {
			if (null == entry || !(entry instanceof ParentFolderView)) {
				entry = new ParentFolderView(activity);
				View.inflate(activity, R.layout.bookmarks_parent_folder, (ParentFolderView)entry);

				if (DeviceUtils.isApi24OrLater()) {
					final TypedValue tv = new TypedValue();
					activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
					entry.setBackgroundResource(tv.resourceId);
				}

			}

			final ParentFolderView parentFolderLayout = (ParentFolderView)entry;

			final TextView folder = (TextView)parentFolderLayout.findViewById(R.id.text_title);
			// Shows the current folder's title after " << ", e.g. " << Work".
			folder.setText(" << " + folderTitle);

			return entry;
		}

		final BookmarkItem item = (BookmarkItem)this.getItem(position);
		if (null != item) {
			final int type = item.type;
			final String title = item.title;
			// 2: フォルダ
			if (2 == type) {
				final HeaderLayout headerLayout = (HeaderLayout)entry;
				
				final TextView header = (TextView)headerLayout.findViewById(R.id.text_title);
				header.setText(title);
				
				final TextView url = (TextView)headerLayout.findViewById(R.id.text_url);
				url.setVisibility(View.GONE);
				url.setText("");

				final ImageView image = (ImageView)headerLayout.findViewById(R.id.image_favicon);
				image.setImageResource(R.drawable.folderdsample_20);
			} else {
				final HeaderLayout headerLayout = (HeaderLayout)entry;
				
				final TextView header = (TextView)headerLayout.findViewById(R.id.text_title);
				header.setText(title);

				final TextView url = (TextView)headerLayout.findViewById(R.id.text_url);
				url.setVisibility(View.VISIBLE);
				url.setText(item.url);

				final ImageView image = (ImageView)headerLayout.findViewById(R.id.image_favicon);
				final byte[] dbFavicon = item.favicon;
				// A missing or empty favicon blob falls back to the default icon; otherwise the
				// stored bytes are decoded.
				if (null == dbFavicon || 0 >= dbFavicon.length) {
					image.setImageResource(R.drawable.favicon);
				} else {
					final Bitmap bitmap = BitmapFactory.decodeByteArray(dbFavicon, 0, dbFavicon.length);
					image.setImageBitmap(bitmap);
				}
				
			}
		}

		if (DeviceUtils.isApi24OrLater()) {
			// Only item rows reach here; on API 24 and later each gets a tag of {-1, position}, a
			// touch listener and context-menu registration.
			entry.setTag(new int[] {-1, position});
			entry.setOnTouchListener(new BookmarkItemTouchListener(this, entry));
			activity.registerForContextMenu(entry);
		}

		return entry;
	}

	/**
	 * リロード
	 */
	final void reload() {
		// Re-runs the cursor query, then rebuilds the same folder from the refreshed rows.
		cursor.requery();
		loadFolder(folderId);
	}

	/**
	 * Returns an intent only for a bookmark row; the add, parent and folder rows act in place and
	 * return null.
	 */
	final Intent openItem(int position) {
		if (position == 0) {
			final BookmarksActivity activity = this.activity;
			activity.startAddBookmark(activity, activity.getIntentUrl(), activity.getIntentTitle(), 0, folderId, 1, false);
		} else if (this.isParentFolderRow(position)) {
			loadFolder(parentId);
		} else if (position != 0 && (0 == folderId || 1 != position)
				&& 2 == ((BookmarkItem)getItem(position)).type) {
			loadFolder(((BookmarkItem)getItem(position)).id);
		} else {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(((BookmarkItem)getItem(position)).url));
		}


		return null;
	}
}
