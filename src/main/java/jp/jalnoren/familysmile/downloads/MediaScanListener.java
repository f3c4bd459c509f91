/*
 * Receives the media scan result for a finished download. When the scan yields a Uri, it stores it
 * on the result thread's DownloadInfo and queues a content_uri update for that row.
 */
package jp.jalnoren.familysmile.downloads;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
	final DownloadResultThread thread;

	MediaScanListener(DownloadResultThread thread)
	{
		this.thread = thread;
	}
	
	@Override
	public final void onScanCompleted(String path, Uri uri) {
		// スキャンに失敗した場合はURIがない
		if (uri == null)
			return;
		thread.info.contentUri = uri.toString();
		DownloadDatabase.getInstance(thread.service.getApplicationContext()).postContentUriUpdate(thread.info);
	}
}
