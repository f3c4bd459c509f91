/*
 * Under the service lock, restarts every download held in pendingDownloads through startTask, adds
 * each started thread to activeTasks, then empties the pending list.
 */
package jp.jalnoren.familysmile.downloads;

/**
 * 保留中のダウンロードを再開するスレッド
 */
final class RestoreThread extends Thread
{
	final ConnectivityChangeReceiver receiver;

	/**
	 * コンストラクタ
	 */
	RestoreThread(ConnectivityChangeReceiver receiver) {
		this.receiver = receiver;
	}

	/**
	 * スレッド実処理
	 */
	public final void run() {
		// Holding the service lock keeps DownloadResultThread from adding to the list in the
		// middle of the loop.
		synchronized (receiver.service) {
			for (DownloadInfo info : receiver.service.pendingDownloads) {
				DownloadThread thread = receiver.service.startTask(info, true);
				if (thread != null) {
					receiver.service.activeTasks.add(thread);
				}
			}
			receiver.service.pendingDownloads.clear();
		}
	}
}
