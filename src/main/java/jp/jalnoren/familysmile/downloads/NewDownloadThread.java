/*
 * On a background thread, queues the new-download row update first and then posts or refreshes the
 * progress notification for that download, using the service's application context for both.
 */
package jp.jalnoren.familysmile.downloads;

/**
 * 新規ダウンロードをdbに登録し、進捗通知を表示する
 */
final class NewDownloadThread extends Thread
{
	final DownloadsServiceV11 service;
	private DownloadInfo info;

	public NewDownloadThread(DownloadsServiceV11 service, DownloadInfo info)
	{
		this.service = service;
		this.info = info;
	}

	public final void run()
	{
		// データベーステーブルに当該情報を保存して通知
		DownloadDatabase.getInstance(service.getApplicationContext()).postNewDownload(info);
		// ダウンロード中のnotificationをフレームに表示
		DownloadNotifier.getInstance(service.getApplicationContext()).showProgressNotification(info);
	}
}
