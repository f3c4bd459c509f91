package jp.jalnoren.familysmile;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import support.DeviceUtils;

/**
 * 履歴一覧（日付ごとのグループ）
 */
final class HistoryListAdapter extends BaseExpandableListAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

	final BookmarksActivity activity;
	private Cursor cursor;
	private final DateSorter sorter;
	// グループごとの DateSorter の番号と項目
	private final ArrayList<Integer> groups = new ArrayList<Integer>();
	private final ArrayList<ArrayList<BookmarkItem>> children = new ArrayList<ArrayList<BookmarkItem>>();

	HistoryListAdapter(BookmarksActivity activity) {
		this.activity = activity;
		this.sorter = new DateSorter(activity);
		activity.getLoaderManager().initLoader(1, null, this);
	}

	/**
	 * リロード
	 */
	final void reload() {
		groups.clear();
		children.clear();
		if (cursor == null) {
			return;
		}
		cursor.requery();
		// 列: 0=id, 1=type, 2=parent_id, 4=title, 5=url, 8=modified_date, 9=favicon（新しい順）
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			int index = sorter.getIndex(cursor.getLong(8));
			if (groups.isEmpty() || groups.get(groups.size() - 1) != index) {
				groups.add(index);
				children.add(new ArrayList<BookmarkItem>());
			}
			children.get(children.size() - 1).add(new BookmarkItem(cursor.getString(4), cursor.getString(5),
					cursor.getBlob(9), cursor.getInt(1), cursor.getInt(2), cursor.getInt(0)));
		}
	}

	final boolean hasEntries() {
		return !groups.isEmpty();
	}

	/**
	 * 履歴をすべて消去する（ブックマークは残す）
	 */
	final void clear() {
		BookmarkDao.resetEntries(activity.getContentResolver());
	}

	/**
	 * 履歴を1件消去する。ブックマークを兼ねる行はブックマークに戻す。
	 */
	final void deleteEntry(int id) {
		activity.getContentResolver().delete(NSDBProvider.CONTENT_URI, "type=0 AND id=" + id, null);
		ContentValues values = new ContentValues();
		values.put("type", 1);
		activity.getContentResolver().update(NSDBProvider.CONTENT_URI, values, "type=3 AND id=" + id, null);
	}

	/**
	 * 全グループを通した項目の番号から、その項目を開く Intent を返す
	 */
	final Intent getItemIntent(int position) {
		int group = 0;
		while (position >= getChildrenCount(group)) {
			position -= getChildrenCount(group);
			group++;
		}
		return getChildIntent(group, position);
	}

	final Intent getChildIntent(int groupPosition, int childPosition) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(children.get(groupPosition).get(childPosition).url));
	}

	@Override
	public final int getGroupCount() {
		return groups.size();
	}

	@Override
	public final int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public final Object getGroup(int groupPosition) {
		return sorter.getLabel(groups.get(groupPosition));
	}

	@Override
	public final Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public final long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public final long getChildId(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition).id;
	}

	@Override
	public final boolean hasStableIds() {
		return false;
	}

	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (null == view) {
			view = (TextView) LayoutInflater.from(activity).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		view.setText((String) getGroup(groupPosition));
		return view;
	}

	@Override
	public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View entry = convertView;
		if (null == entry) {
			entry = new HeaderLayout(activity);
			View.inflate(activity, R.layout.bookmark, (HeaderLayout) entry);
		}
		final BookmarkItem item = (BookmarkItem) getChild(groupPosition, childPosition);
		((TextView) entry.findViewById(R.id.text_title)).setText(item.title);
		((TextView) entry.findViewById(R.id.text_url)).setText(item.url);
		final ImageView image = (ImageView) entry.findViewById(R.id.image_favicon);
		if (null == item.favicon || 0 >= item.favicon.length) {
			image.setImageResource(R.drawable.favicon);
		} else {
			image.setImageBitmap(BitmapFactory.decodeByteArray(item.favicon, 0, item.favicon.length));
		}

		if (DeviceUtils.isApi24OrLater()) {
			entry.setTag(new int[] {groupPosition, childPosition});
			entry.setOnTouchListener(new HistoryItemTouchListener(this, entry));
			activity.registerForContextMenu(entry);
		}
		return entry;
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(activity, NSDBProvider.CONTENT_URI, null, "type=0 OR type=3", null, "modified_date DESC");
	}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		this.cursor = cursor;
		reload();
		notifyDataSetChanged();
		activity.expandHistoryGroup(loader);
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		this.cursor = null;
	}
}
