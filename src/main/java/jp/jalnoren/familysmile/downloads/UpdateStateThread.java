/*
 * Queues a state update for the download's row and refreshes its progress notification; the
 * notifier skips the notice once the state is finished or 1024.
 */
package jp.jalnoren.familysmile.downloads;

/**
 * ダウンロードの状態更新を依頼し、進捗通知を更新する
 */
final class UpdateStateThread extends Thread
{
	final DownloadsServiceV11 service;
	private DownloadInfo info;

	/**
	 * コンストラクタ
	 */
	public UpdateStateThread(DownloadsServiceV11 service, DownloadInfo info) {
		this.service = service;
		this.info = info;
	}
	
	public final void run() {
		// 現在のダウンロード情報をデータベースに保存して通知
		DownloadDatabase.getInstance(service.getApplicationContext()).postStateUpdate(info);
		// ダウンロード進捗状態をnotificationで通知
		DownloadNotifier.getInstance(service.getApplicationContext()).showProgressNotification(info);
	}
}
