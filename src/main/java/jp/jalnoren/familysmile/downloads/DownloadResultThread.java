/*
 * Runs after a DownloadThread ends. It reads the thread's DownloadInfo and records or discards the
 * result according to its state. It then removes the thread from the service's activeTasks and
 * shows the finished notice. Last, it stops the service once no active or pending downloads
 * remain.
 */
package jp.jalnoren.familysmile.downloads;

import android.media.MediaScannerConnection;

import support.DeviceUtils;

/**
 * ダウンロード処理結果をdbに反映し、各種通知処理を行う
 */
final class DownloadResultThread extends Thread
{
	final DownloadsServiceV11 service;
	private DownloadThread thread;
	DownloadInfo info;

	/**
	 * コンストラクタ
	 */
	public DownloadResultThread(DownloadsServiceV11 service, DownloadThread thread) {
		this.service = service;
		this.thread = thread;
	}
	
	/**
	 * スレッド実処理
	 */
	public final void run() {
		// ダウンロード結果に応じた処理を実施
		info = thread.getInfo();
		int state = info.state;
		
		// States 257 and 259 are kept for retry, 512 is success, 1024 is removed, and 528 plus 544
		// to 549 are also removed from API 29 up.
		switch (state) {
		case 257:
		case 259:
			DownloadDatabase.getInstance(service.getApplicationContext()).postStateUpdate(info);
			// 再開待ちとして保持する
			synchronized (service) {
				service.pendingDownloads.add(info);
			}
			break;
			
		case 512:
			// From API 29 the row is deleted at once, with no media scan and no state update.
			if (DeviceUtils.isApi29OrLater()) {
				DownloadDatabase.getInstance(service.getApplicationContext()).deleteDownload(info);
				break;
			}
			String[] paths = new String[] { info.getFile().getAbsolutePath() };
			String mimeType = info.mimeType;
			String[] mimeTypes = mimeType == null ? null : new String[] { mimeType };
			MediaScanListener listener = new MediaScanListener(this);
			// The scan result arrives later through MediaScanListener, which stores and posts the
			// content_uri for this info.
			MediaScannerConnection.scanFile(service.getApplicationContext(), paths, mimeTypes, listener);
			DownloadDatabase.getInstance(service.getApplicationContext()).postStateUpdate(info);
			break;
			
		case 1024:
			DownloadsServiceV11.removeDownload(service, info);
			break;
			
		case 528:
		case 544:
		case 545:
		case 546:
		case 547:
		case 548:
		case 549:
			if (DeviceUtils.isApi29OrLater()) {
				DownloadsServiceV11.removeDownload(service, info);
			}
			DownloadDatabase.getInstance(service.getApplicationContext()).postStateUpdate(info);
			break;
			
		default:
			DownloadDatabase.getInstance(service.getApplicationContext()).postStateUpdate(info);
			break;
		}
			
		synchronized (service) {
			service.activeTasks.remove(thread);
		}
			
		DownloadNotifier.getInstance(service.getApplicationContext()).showFinishedNotification(info);

		synchronized (service) {
			// Checked under the same lock that guards both lists, so a retry added above keeps the
			// service running.
			if (service.activeTasks.isEmpty() && (service.pendingDownloads.isEmpty())) {
				service.stopSelf();
			}
		}
	}
}
