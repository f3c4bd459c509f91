/*
 * Applies queued DownloadDatabase updates on the looper it was built with. Each Message's what
 * picks which DownloadInfo columns to copy, and one update then writes them to the row whose _id
 * is info.id.
 */
package jp.jalnoren.familysmile.downloads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.jalnoren.familysmile.NSDownloadDBProvider;

final class DownloadDbHandler extends Handler
{
	final DownloadDatabase database;
	
	DownloadDbHandler(DownloadDatabase database, Looper looper)
	{
		super(looper);
		this.database = database;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		if (msg == null)
		{
			return;
		}

		// msg.obj must be a DownloadInfo, and its fields are read at this moment, so they reflect
		// the object at handling time.
		DownloadInfo info = (DownloadInfo)msg.obj;
		ContentValues values = new ContentValues();
		ContentResolver resolver;
		
		switch (msg.what)
		{
		case 1:	// 新規ダウンロード
			values.put("file_name", info.fileName);
			values.put("url", info.url);
			values.put("mime_type", info.mimeType);
			values.put("total_size", Long.valueOf(info.totalSize));
			resolver = database.context.getContentResolver();
			break;
		case 2:	// 状態更新
			values.put("current_size", Long.valueOf(info.currentSize));
			values.put("state", Integer.valueOf(info.state));
			values.put("modified", Long.valueOf(System.currentTimeMillis()));
			resolver = database.context.getContentResolver();
			break;
		case 3:	// content_uriの更新
			values.put("content_uri", info.contentUri);
			// Only this case goes through the application context's resolver.
			resolver = database.context.getApplicationContext().getContentResolver();
			break;
		default:
			// Unknown codes return before any update is made.
			return;
		}
		
		resolver.update(NSDownloadDBProvider.CONTENT_URI, values, "_id=" + info.id, null);
	}
}
