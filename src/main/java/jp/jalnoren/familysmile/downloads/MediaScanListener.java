package jp.jalnoren.familysmile.downloads;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.Objects;

final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
	final DownloadProcessThread task;

	MediaScanListener(DownloadProcessThread t)
	{
		task = t;
	}
	
	@Override
	public final void onScanCompleted(String s, Uri uri) {
		Objects.toString(uri);
		// スキャンに失敗した場合はURIがない
		if (uri == null)
			return;
		long id = task.info.id;
		task.info.contentUri = uri.toString();
		DownloadDatabase mgr = DownloadDatabase.getInstance(task.service.getApplicationContext());
		mgr.postContentUriUpdate(task.info);
	}
}
