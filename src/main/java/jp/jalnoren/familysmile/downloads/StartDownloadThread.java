/*
 * Inserts the download row in the constructor, so the id is known before the thread runs. On run,
 * it registers the DownloadThread in activeTasks and then starts it.
 */
package jp.jalnoren.familysmile.downloads;

import android.util.Log;

/**
 * ダウンロード開始処理を行うスレッド
 */
final class StartDownloadThread extends Thread
{
	final DownloadsServiceV11 service;
	
	private DownloadThread thread;

	/**
	 * コンストラクタ
	 */
	public StartDownloadThread(DownloadsServiceV11 service, DownloadInfo info)
	{
		this.service = service;
		
		long id = DownloadDatabase.getInstance(service.getApplicationContext()).insertDownload(info);

		
		// A negative id means the insert failed; run then does nothing.
		if (0L > id) 
		{
			Log.w("NS_FamilySmile", "Unable to start download: " + info.url);
			thread = null;
		} 
		else 
		{
			// The id is set before DownloadThread is built, so that thread sees it.
			info.id = id;
			// DownloadThread が実際のダウンロードを行うスレッドになる
			thread = new DownloadThread(service.getApplicationContext(), service, info);
		}
	}

	public final void run()
	{
		if (thread != null)
		{
			synchronized (service) {
				service.activeTasks.add(thread);
			}
			// 登録してから開始する(終了時の削除より先に登録するため)
			thread.start();
		}
	}
}
