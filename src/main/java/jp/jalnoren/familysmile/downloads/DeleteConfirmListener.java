/*
 * Dialog click handler for one download: it removes that download's notification, then asks the
 * bound service to delete the download, which the service skips while a running task has the same
 * id.
 */
package jp.jalnoren.familysmile.downloads;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final DownloadsActivityV11 activity;
	final DownloadNotifier notifier;
	final DownloadInfo info;

	DeleteConfirmListener(DownloadsActivityV11 activity,
			DownloadNotifier notifier, DownloadInfo info) {
		this.activity = activity;
		this.notifier = notifier;
		this.info = info;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		DownloadsActivityV11 activity = this.activity;
        // 通知を削除する
		this.notifier.cancelDownloadNotification(this.info);

		// ダウンロードを削除する
		activity.service.deleteUnlessActive(this.info);
	}
}
