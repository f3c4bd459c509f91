package jp.jalnoren.familysmile.downloads;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.Objects;

final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
	final DownloadResultThread thread;

	MediaScanListener(DownloadResultThread thread)
	{
		this.thread = thread;
	}
	
	@Override
	public final void onScanCompleted(String s, Uri uri) {
		Objects.toString(uri);
		// スキャンに失敗した場合はURIがない
		if (uri == null)
			return;
		long id = thread.info.id;
		thread.info.contentUri = uri.toString();
		DownloadDatabase mgr = DownloadDatabase.getInstance(thread.service.getApplicationContext());
		mgr.postContentUriUpdate(thread.info);
	}
}
