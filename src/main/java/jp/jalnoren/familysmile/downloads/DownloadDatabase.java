/*
 * Wraps the download table of the content provider. Reads, inserts and deletes run at once through
 * the context's ContentResolver. New-download, state and content_uri updates are instead queued as
 * Messages to a DownloadDbHandler on the main looper, which applies them in the order sent. State
 * values split the rows three ways: active is 0 up to but not including 512, finished is 512 up to
 * but not including 1024, and the success-only cleanups match exactly 512. getInstance must run
 * first, because it sets the handler and context that every other method reads.
 */
package jp.jalnoren.familysmile.downloads;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import jp.jalnoren.familysmile.NSDownloadDBProvider;
import support.DeviceUtils;

public final class DownloadDatabase
{
	/**
	 * The single shared instance, assigned only inside the locked block of getInstance.
	 */
	private static DownloadDatabase instance;
	
	private Handler handler;
	/**
	 * The context from the first getInstance call; later calls that pass a different context still
	 * get this one.
	 */
	Context context;
	
	public static DownloadDatabase getInstance(Context context)
	{
		// Double-checked: the outer test skips the lock once the instance is set, and the inner
		// test stops two threads that both saw null from each building one.
		if (instance == null)
		{
			synchronized (DownloadDatabase.class) {
				if (instance == null) {
					DownloadDatabase db = new DownloadDatabase();
					// Bound to the main looper, so posted updates run one at a time on the main
					// thread, in the order they were sent.
					db.handler = new DownloadDbHandler(db, Looper.getMainLooper());
					db.context = context;
					instance = db;
				}
			}
		}
		return instance;
	}

	/**
	 * Returns whether there is a finished download (state from 512 up to,
	 * but not including, 1024).
	 */
	final boolean hasCompletedDownloads() {
		// Built as the literal selection "state>=512 AND state<1024", the same range that
		// removeCompletedDownloads deletes.
		final String countQuery = "state>=" + String.valueOf(512) + " AND state<" + String.valueOf(1024);
		final Cursor cursor = context.getContentResolver().query(
			NSDownloadDBProvider.CONTENT_URI,
			new String[] { "COUNT(_id) AS COUNT" },
			countQuery, null, null);

		if (cursor != null) {
			int count = 0;
			// The COUNT query gives a single row; if the cursor has no row, count stays 0 and the
			// method returns false.
			if (cursor.moveToLast()) {
				count = cursor.getInt(0);
			}
			cursor.close();
			if (count > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the records of successful downloads whose files no longer exist
	 * and returns their ids.
	 */
	final ArrayList removeMissingFiles() {
		final String[] projection = new String[] { "_id", "dest", "file_name" };
		final Cursor controlCursor = context.getContentResolver().query(
			NSDownloadDBProvider.CONTENT_URI,
			projection, 
			"state=512",
			null, null);

		if (controlCursor == null) {
			return new ArrayList();
		}

		ArrayList<Integer> allDownloads = new ArrayList<Integer>();

		try {
			final int idColumn = controlCursor.getColumnIndex("_id");
			final int destColumn = controlCursor.getColumnIndex("dest");
			final int fileNameColumn = controlCursor.getColumnIndex("file_name");

			for (controlCursor.moveToFirst(); !controlCursor.isAfterLast(); controlCursor.moveToNext()) {
				String fileString = controlCursor.getString(destColumn);
				String fileNameString = controlCursor.getString(fileNameColumn);
				// Rows with an empty dest or file_name are skipped and kept, so only rows naming a
				// concrete path are checked on disk.
				if (("".equals(fileString)) || ("".equals(fileNameString))) {
					continue;
				}

				// The path is dest joined with file_name; for example dest "/sdcard/Download" and
				// file_name "a.pdf" give "/sdcard/Download/a.pdf".
				final File file = new File(fileString, fileNameString);
				if (!file.exists()) {
					allDownloads.add(controlCursor.getInt(idColumn));
				}
			}
		} finally {
			controlCursor.close();
		}

		// Ids are collected first and deleted only after the cursor is closed, with one delete per
		// id.
		for (Integer downloadId : allDownloads) {
			context.getContentResolver().delete(NSDownloadDBProvider.CONTENT_URI, "_id=" + downloadId, null);
		}
		
		return allDownloads;
	}

	/**
	 * Removes the records of successful downloads whose content URI is empty
	 * or can't be opened for lack of permission, and returns their ids.
	 */
	public final ArrayList removeUnreadableContentUris() {
		ArrayList allDownloads = new ArrayList();
		final String[] projection = new String[] { "_id", "content_uri" };
		final Cursor controlCursor = context.getContentResolver().query(
			NSDownloadDBProvider.CONTENT_URI,
			projection, 
			"state=512",
			null, null);

		if (controlCursor == null) {
			return allDownloads;
		}
		final int idColumn = controlCursor.getColumnIndex("_id");
		final int contentUriColumn = controlCursor.getColumnIndex("content_uri");
		// One descriptor variable is reused for every row; the finally block closes it on each
		// pass.
		ParcelFileDescriptor fileDesc = null;
		while (controlCursor.moveToNext()) {
			String contentUriString = controlCursor.getString(contentUriColumn);
			boolean readable = false;
			// A null or empty content_uri leaves readable false, so that row is deleted.
			if (contentUriString != null && contentUriString.length() > 0) {
				try {
					Uri contentUri = Uri.parse(contentUriString);
					// Opening the Uri read-only is the readability test; the descriptor is closed
					// again right after.
					fileDesc = context.getContentResolver().openFileDescriptor(contentUri, "r");
					readable = true;	
				} catch (SecurityException ex) {
					readable = false;
				} catch (Throwable ex) {
					// 権限以外のエラーではレコードを残す
					readable = true;
				} finally {
					try {
						if (fileDesc != null) fileDesc.close();
					} catch (Exception ex2) {
						// ignore
					}
				}
			}
			if (!readable) {
				// Deletes the row by its bound id, then adds the same id to the returned list.
				context.getContentResolver().delete(NSDownloadDBProvider.CONTENT_URI, "_id=?", new String[] { String.valueOf(controlCursor.getInt(idColumn)) });
				allDownloads.add(controlCursor.getInt(idColumn));
			}
		}
		controlCursor.close();
		return allDownloads;
	}
	
	/**
	 * Removes all complete downloads from the database and returns a list of
	 * ids.
	 */
	final ArrayList<Integer> removeCompletedDownloads() {
		final String[] projection = new String[] { "_id" };
		// The bound arguments "512" and "1024" select the finished range.
		final String selection = "state>=? AND state<?";
		final String[] selectionArgs = new String[] {
			String.valueOf(512),
			String.valueOf(1024) };

		final Cursor cursor = context.getContentResolver().query(
			NSDownloadDBProvider.CONTENT_URI, projection, selection,
			selectionArgs, null);

		if (cursor == null) {
			return new ArrayList();
		}

		// Sized from the row count up front, since every row adds exactly one id.
		final ArrayList ids = new ArrayList(cursor.getCount());

		try {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				ids.add(Integer.valueOf(cursor.getInt(0)));
			}
		} finally {
			cursor.close();
		}

		// delete all completed downloads from our database
		final String deleteQuery = "state>=" + String.valueOf(512) + " AND state<" + String.valueOf(1024);
		// Deletes the whole finished range in one call; a row that enters this range after the
		// query above is deleted too, but is not in the returned ids.
		context.getContentResolver()
				.delete(NSDownloadDBProvider.CONTENT_URI, deleteQuery, null);
		return ids;
	}

	/**
	 * Removes the given download from the database completely.
	 */
	final boolean deleteDownload(DownloadInfo item) {
		// API Level 29未満でcontent_uriがある場合はMediaProvider経由でも削除する
		if (!DeviceUtils.isApi29OrLater() && item.contentUri != null) {
			// Below API 29 the media entry is deleted as well, matched on _data equal to dest +
			// "/" + fileName; for example "/sdcard/Download" and "a.pdf" match
			// "/sdcard/Download/a.pdf".
			Uri contentUri = Uri.parse(item.contentUri);
			int ret = context.getContentResolver().delete(contentUri, "_data=?", new String[] { item.dest + "/" + item.fileName });
			Log.e("NS_FamilySmile", "DeleteContent: " + ret);
		}
		int numDeleted = context.getContentResolver().delete(
			NSDownloadDBProvider.CONTENT_URI,
			"_id=" + item.id, null);
		// True only when the provider reports at least one row removed for this id.
		return (numDeleted > 0);
	}

	/**
	 * Inserts a download into the database and returns its id, or -1 on failure.
	 */
	final long insertDownload(DownloadInfo item)	{
		ContentValues values = new ContentValues();
		values.put("file_name", item.fileName);
		values.put("dest", item.dest);
		values.put("url", item.url);
		values.put("user_agent", item.userAgent);
		values.put("mime_type", item.mimeType);
		values.put("total_size", Long.valueOf(item.totalSize));
		values.put("cookies", item.cookies);
		// The row starts at state 0, the bottom of the active range that queryActiveDownloads
		// reads, and modified is set to the insert time.
		values.put("modified", Long.valueOf(System.currentTimeMillis()));
		values.put("state", Integer.valueOf(0));
		values.put("content_uri", item.contentUri);
		Uri downloadUri = context.getContentResolver().insert(
			NSDownloadDBProvider.CONTENT_URI, values);
		if (downloadUri == null) {
			// Returns -1 when the provider gives back no Uri; otherwise the id is parsed from the
			// Uri's last path segment, and StartDownloadThread stores it as info.id.
			return -1L;
		}
		return ContentUris.parseId(downloadUri);
	}

	/** 未完了の要求を取得する */
	final Cursor queryActiveDownloads(String[] projection) {
		// Active means state from 0 up to but not including 512; the caller owns the returned
		// cursor and must close it.
		return context.getContentResolver().query(
			NSDownloadDBProvider.CONTENT_URI,
			projection, 
			"state>=? AND state<?",
			new String[] { String.valueOf(0), String.valueOf(512) },
			null);
	}
	
	/** content_uriの更新を要求する */
	public final void postContentUriUpdate(DownloadInfo info) {
		Message msg = new Message();
		// Code 3 is the content_uri case in DownloadDbHandler. The info object itself is sent, so
		// its fields are read when the handler runs, not when the message is posted.
		msg.what = 3;
		msg.obj = info;
		handler.sendMessage(msg);
	}
	final void postNewDownload(DownloadInfo info)
	{
		Message msg = new Message();
		// Code 1 makes DownloadDbHandler write file_name, url, mime_type and total_size to the row
		// whose id is info.id.
		msg.what = 1;
		msg.obj = info;
		handler.sendMessage(msg);
	}
	final void postStateUpdate(DownloadInfo obj)
	{
		Message msg = new Message();
		// Code 2 makes DownloadDbHandler write current_size, state and a fresh modified time.
		msg.what = 2;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
}
