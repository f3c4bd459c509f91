package jp.jalnoren.familysmile.downloads;

import java.util.HashSet;

/**
 * 保留中のダウンロードを再開するスレッド
 */
final class RestoreThread extends Thread
{
	final ConnectivityChangeReceiver holder;

	/**
	 * コンストラクタ
	 */
	RestoreThread(ConnectivityChangeReceiver holder) {
		this.holder = holder;
	}

	/**
	 * スレッド実処理
	 */
	public final void run() {
		synchronized (holder.service) {
			for (DownloadInfo info : (HashSet<DownloadInfo>) holder.service.pendingDownloads) {
				DownloadThread thread = holder.service.startTask(info, true);
				if (thread != null) {
					holder.service.activeTasks.add(thread);
				}
			}
			holder.service.pendingDownloads.clear();
		}
	}
}
