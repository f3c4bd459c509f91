/*
 * Removes every download held in the service's pendingDownloads list on a background thread, then
 * empties the list, all while holding the service's lock.
 */
package jp.jalnoren.familysmile.downloads;

/**
 * 保留中のダウンロードを削除するスレッド
 */
final class DeletePendingThread extends Thread
{
	final DownloadsServiceV11 service;

	/**
	 * コンストラクタ
	 */
	DeletePendingThread(DownloadsServiceV11 service){
		this.service = service;
	}

	/**
	 * スレッド実処理
	 */
	public final void run()
	{
		// 終了処理
		synchronized (service) {
			for (DownloadInfo info : service.pendingDownloads) {
				DownloadsServiceV11.removeDownload(service, info);
			}
			// Cleared after the loop rather than inside it, because changing the list while the
			// for-each walks it would break the iteration.
			service.pendingDownloads.clear();
		}
	}
}
