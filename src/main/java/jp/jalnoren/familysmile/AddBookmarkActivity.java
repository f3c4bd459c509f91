/*
 * Creates or edits one bookmark or folder row held behind NSDBProvider.CONTENT_URI. onCreate fills
 * the title, URL and parent-folder fields from the "bookmark" extra bundle. When that bundle is
 * missing or its URL fails the scheme check, the fields are empty and the type is -1. The parent
 * folder id and title live in fields that the folder picker (request code 1001) replaces, and they
 * survive recreation through the saved instance state. validate reads the activity's views and
 * fields and sets an error on each field that fails.
 */
package jp.jalnoren.familysmile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class AddBookmarkActivity extends Activity {
	private String title;
	private String url;
	/**
	 * Row id of the record being edited; it is 0 when no usable bundle arrived. validate uses it
	 * to skip the record's own row in the duplicate check.
	 */
	int id;
	/**
	 * Id of the containing folder; 0 means the root folder, whose title is R.string.root_folder.
	 */
	int parentId = 0;
	/**
	 * Record type: 2 marks a folder, which has no URL field, and -1 means no usable bundle
	 * arrived, so the screen is shown as a bookmark.
	 */
	int type;
	private String folderTitle;
	private TextView urlLabel;
	private Spinner folderSpinner;
	private ArrayAdapter folderAdapter;
	Intent folderIntent = null;
	boolean editMode;
	EditText urlEdit = null;

	/**
	 * タイトルとURLを検証します。
	 * @return （true：成功、false：失敗）
	 */
	static boolean validate(AddBookmarkActivity activity) {
		// Each check still runs after an earlier one fails, so every bad field shows its own
		// error; a failure only turns the result false.
		boolean result = true;

		// タイトル
		EditText title = (EditText) activity.findViewById(R.id.edit_title);
		if ("".equals(title.getText().toString().trim())) {
			title.setError(activity.getString(R.string.bookmarks_err_title_empty));
			result = false;
		}

		// A folder needs only a title, so the URL checks are skipped.
		if (2 == activity.type) {
			// フォルダの場合はここまで
			return result;
		}

		// URL
		String url = activity.urlEdit.getText().toString().trim();
		if ("".equals(url)) {
			activity.urlEdit.setError(activity.getString(R.string.bookmarks_err_url_empty));
			result = false;
		}
		// URLの形式を判定します。
		if (!FamilySmile.hasSafeScheme(url)) {
			activity.urlEdit.setError(activity.getString(R.string.bookmarks_err_url_invalid));
			result = false;
		}
		// 同じ・URLが登録済みかどうかはチェックします。
		ContentResolver contentResolver = activity.getContentResolver();
		int bookmarkId = activity.id;
		if (url != null) {
			// sqlEscapeString quotes the URL so it can sit inside the selection string. Only the
			// first matching row is examined: it is a duplicate when its column 0 differs from
			// this record's id and its column 1 is 1 or 3. For example, editing id 5 whose URL is
			// stored only in row 5 matches itself and reports no duplicate.
			Cursor cursor = contentResolver.query(NSDBProvider.CONTENT_URI, null, "url=" + DatabaseUtils.sqlEscapeString(url), null, null);
			if (null != cursor) {
				boolean isDuplicate = false;
				if (cursor.moveToFirst()
						&& cursor.getInt(  0) != bookmarkId
						&& (1 == cursor.getInt(1)
						||  3 == cursor.getInt(1))) {
					isDuplicate = true;
				}
				// The cursor is closed before the error is set, whatever the outcome.
				cursor.close();

				if (isDuplicate) {
					activity.urlEdit.setError(activity.getString(R.string.bookmark_msg_url_same_error));
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_bookmark);
		super.setFinishOnTouchOutside(false);

		EditText titleEdit = (EditText) findViewById(R.id.edit_title);
		urlLabel = (TextView) findViewById(R.id.text_url);
		urlEdit = (EditText) findViewById(R.id.edit_url);
		folderSpinner = (Spinner) findViewById(R.id.spinner_folder);
		folderSpinner.setOnTouchListener(new BookmarkTouchListener(this));

		((Button)findViewById(R.id.button_ok)).setOnClickListener(new SaveBookmarkClickListener(this, titleEdit));
		((Button)findViewById(R.id.button_cancel)).setOnClickListener(new NavigationClickListener(this, 0));

		Intent intent = getIntent();
		if (null != intent) {
			editMode = intent.getBooleanExtra("edit", false);
			Bundle bookmarkData = intent.getBundleExtra("bookmark");

			// Bundle values are taken only for a folder (type 2) or when the URL passes the scheme
			// check; anything else resets every field.
			if (null != bookmarkData && (2 == bookmarkData.getInt("type")
					|| FamilySmile.hasSafeScheme(bookmarkData.getString("url")))) {
				title = bookmarkData.getString("title");
				url = bookmarkData.getString("url");
				id = bookmarkData.getInt("id");
				parentId = bookmarkData.getInt("parent_id");
				type = bookmarkData.getInt("type");
			} else {
				title = "";
				url = "";
				id = 0;
				parentId = 0;
				type = -1;
			}

			titleEdit.setText(title);

			if (2 != type) {
				// ブックマークの場合
				setTitle(getString(R.string.bookmarks_title_bookmark));
				urlLabel.setVisibility(View.VISIBLE);
				urlEdit.setVisibility(View.VISIBLE);
				urlEdit.setText(url);
			} else {
				// フォルダの場合
				setTitle(getString(R.string.bookmarks_title_folder));
				urlLabel.setVisibility(View.GONE);
				urlEdit.setVisibility(View.GONE);
			}

			// 親のフォルダ
			folderTitle = getString(R.string.root_folder);
			// A parent id that matches no row, or gives a null cursor, falls back to the root:
			// parentId becomes 0 and the root title stays. Otherwise the title is read from column
			// 4.
			if (0 != parentId) {
				ContentResolver contentResolver = getContentResolver();
				Cursor cursor = contentResolver.query(NSDBProvider.CONTENT_URI, null, "id=" + parentId, null, null);
				String title = null;
				if (null != cursor) {
					if (cursor.moveToFirst()) {
						title = cursor.getString(4);
					}
					cursor.close();
				}

				if (null == title) {
					parentId = 0;
				} else {
					folderTitle = title;
				}
			}
			// フォルダ名の準備
			folderAdapter = new ArrayAdapter(getApplicationContext(), R.layout.spinner_text);
			folderAdapter.add(folderTitle);
			folderSpinner.setAdapter(folderAdapter);
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// フォルダ選択画面からの復帰時に処理を行います。
		if (1001 == requestCode
				&& Activity.RESULT_OK == resultCode
				&& null != data) {
			// The picker returns FOLDER_TITLE and FOLDER_ID inside the EXTRA_BOOKMARK_FOLDER
			// bundle. The single adapter entry is swapped so the spinner shows the new folder.
			Bundle bundle = data.getBundleExtra("EXTRA_BOOKMARK_FOLDER");
			folderTitle = bundle.getString("FOLDER_TITLE");
			parentId = bundle.getInt("FOLDER_ID");
			folderAdapter.clear();
			folderAdapter.add(folderTitle);
			folderSpinner.setAdapter(folderAdapter);
		}

	}

	@Override
	protected final void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// This runs after onCreate, so the saved parent replaces the one read from the intent.
		parentId = state.getInt("EDIT_PARENT_ID");
		folderTitle = state.getString("EDIT_FOLDER_TITLE");
		folderAdapter.clear();
		folderAdapter.add(folderTitle);
		folderSpinner.setAdapter(folderAdapter);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		FamilySmile.applyOrientation(this);
	}

	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("EDIT_PARENT_ID", parentId);
		outState.putString("EDIT_FOLDER_TITLE", folderTitle);
	}

	@Override
	public final void onUserInteraction() {
		try {
			// Any user interaction cancels the idle timer; an IllegalStateException from it is
			// only logged.
			PageLoadManager.getInstance().cancelIdleTimer();
		} catch (IllegalStateException e) {
			Log.e("NS_FamilySmile", "unexpected error.", e);
		}
	}

	@Override
	protected final void onUserLeaveHint() {
		// Tells the application object that the user is leaving; an IllegalStateException here is
		// ignored.
		try {
			((FamilySmile)getApplication()).setUserLeaving(true);
		} catch (IllegalStateException e) {
			// 特に何もしなくても良い
		}
	}
}
