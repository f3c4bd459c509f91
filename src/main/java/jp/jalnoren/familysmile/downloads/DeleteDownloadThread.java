/*
 * Runs DownloadsServiceV11.removeDownload on a background thread for the one download given to the
 * constructor, passing the service along with it.
 */
package jp.jalnoren.familysmile.downloads;

/**
 * ダウンロードを削除するスレッド
 */
final class DeleteDownloadThread extends Thread
{
	final DownloadsServiceV11 service;
	private DownloadInfo info;

	public DeleteDownloadThread(DownloadsServiceV11 service, DownloadInfo info)
	{
		this.service = service;
		this.info = info;
	}

	public final void run()
	{
		DownloadsServiceV11.removeDownload(service, info);
	}
}
