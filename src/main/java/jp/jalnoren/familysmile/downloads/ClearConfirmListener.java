/*
 * Dialog click handler that clears every download notification and then has the bound service
 * cancel running tasks and delete pending downloads.
 */
package jp.jalnoren.familysmile.downloads;

import android.content.DialogInterface;

final class ClearConfirmListener implements DialogInterface.OnClickListener {
	final DownloadsActivityV11 activity;

	ClearConfirmListener(DownloadsActivityV11 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		DownloadsActivityV11 activity = this.activity;
        // 通知をすべて削除する
		DownloadNotifier.getInstance(activity.getApplicationContext())
				.cancelAllNotifications();

		activity.service.cancelAll();
	}
}
