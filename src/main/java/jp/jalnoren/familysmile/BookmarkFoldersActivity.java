package jp.jalnoren.familysmile;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * ブックマークの移動先フォルダを選ぶ画面
 */
public class BookmarkFoldersActivity extends ListActivity {
	private final ArrayList<String> labels = new ArrayList<String>();
	private final ArrayList<Bundle> folders = new ArrayList<Bundle>();

	/**
	 * parent の下のフォルダを階層順に追加する。編集中の項目 self とその下は除く。
	 */
	private void addFolders(Cursor cursor, int parent, String indent, int self) {
		// 列: 0=id, 2=parent_id, 4=title
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			int id = cursor.getInt(0);
			if (parent == cursor.getInt(2) && self != id) {
				addFolder(indent, cursor.getString(4), id);
				addFolders(cursor, id, indent + "    ", self);
			}
		}
	}

	private void addFolder(String indent, String title, int id) {
		Bundle folder = new Bundle();
		folder.putString("FOLDER_TITLE", title);
		folder.putInt("FOLDER_ID", id);
		labels.add(indent + title);
		folders.add(folder);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bookmark = getIntent().getBundleExtra("bookmark");

		addFolder("", getString(R.string.root_folder), 0);
		Cursor cursor = getContentResolver().query(NSDBProvider.CONTENT_URI, null, "type=2", null, "parent_id ASC, position ASC");
		if (null != cursor) {
			addFolders(cursor, 0, "    ", bookmark.getInt("id"));
			cursor.close();
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		for (int i = 0; i < folders.size(); i++) {
			if (folders.get(i).getInt("FOLDER_ID") == bookmark.getInt("parent_id")) {
				getListView().setItemChecked(i, true);
			}
		}
	}

	@Override
	protected final void onListItemClick(ListView list, View view, int position, long id) {
		setResult(RESULT_OK, new Intent().putExtra("EXTRA_BOOKMARK_FOLDER", folders.get(position)));
		finish();
	}

	@Override
	protected final void onResume() {
		super.onResume();
		FamilySmile.applyOrientation(this);
	}

	@Override
	public final void onUserInteraction() {
		try {
			PageLoadManager.getInstance().cancelIdleTimer();
		} catch (IllegalStateException e) {
			Log.e("NS_FamilySmile", "unexpected error.", e);
		}
	}

	@Override
	protected final void onUserLeaveHint() {
		try {
			((FamilySmile)getApplication()).setUserLeaving(true);
		} catch (IllegalStateException e) {
		}
	}
}
