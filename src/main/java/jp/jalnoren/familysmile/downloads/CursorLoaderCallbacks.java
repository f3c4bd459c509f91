/*
 * Feeds the download list from the download content provider. A CursorLoader queries
 * NSDownloadDBProvider.CONTENT_URI, and each finished cursor is stored in the adapter with its
 * column indices. The adapter is then told to redraw. Resetting the loader drops the cursor, so
 * the adapter reports no rows.
 */
package jp.jalnoren.familysmile.downloads;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import jp.jalnoren.familysmile.NSDownloadDBProvider;

/**
 * カーソルローダーコールバッククラス
 */
final class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks {
	final DownloadsAdapter adapter;


	/**
	 * コンストラクタ
	 * 
	 * @param adapter
	 *            アダプタ
	 */
	CursorLoaderCallbacks(DownloadsAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		DownloadsAdapter adapter = this.adapter;
		Cursor cursor = (Cursor) data;
		adapter.cursor = cursor;
		// Registering the provider URI lets the cursor learn when downloads change, so the loader
		// can deliver a fresh cursor and the list stays current.
		adapter.cursor.setNotificationUri(adapter.activity
				.getContentResolver(), NSDownloadDBProvider.CONTENT_URI);

		// インデックスを取得する
		adapter.idIndex = adapter.cursor
				.getColumnIndex("_id");
		adapter.urlIndex = adapter.cursor
				.getColumnIndex("url");
		adapter.fileNameIndex = adapter.cursor
				.getColumnIndex("file_name");
		adapter.destIndex = adapter.cursor
				.getColumnIndex("dest");
		adapter.mimeTypeIndex = adapter.cursor
				.getColumnIndex("mime_type");
		adapter.totalSizeIndex = adapter.cursor
				.getColumnIndex("total_size");
		adapter.currentSizeIndex = adapter.cursor
				.getColumnIndex("current_size");
		adapter.modifiedIndex = adapter.cursor
				.getColumnIndex("modified");
		adapter.stateIndex = adapter.cursor
				.getColumnIndex("state");
		adapter.contentUriIndex = adapter.cursor
				.getColumnIndex("content_uri");

		// データ変更を通知する
		adapter.notifyDataSetChanged();
	}

	@Override
	public final Loader onCreateLoader(int id, Bundle args) {
		// There is no projection or selection, so every column of every row is loaded, highest _id
		// first.
		return new CursorLoader(this.adapter.activity,
				NSDownloadDBProvider.CONTENT_URI, null, null, null,
				"_id DESC");
	}

	@Override
	public final void onLoaderReset(Loader loader) {
		// The adapter's getCount treats a null cursor as zero rows, so the list empties instead of
		// reading a released cursor.
		this.adapter.cursor = null;
	}
}
