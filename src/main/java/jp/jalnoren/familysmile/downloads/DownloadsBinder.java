package jp.jalnoren.familysmile.downloads;

import android.os.Binder;

/**
 * ダウンロード処理のバインダ
 */
final class DownloadsBinder extends Binder
{
	/**
	 * Holds the service so that whoever holds this binder can reach it directly.
	 */
	final DownloadsServiceV11 service;

	/**
	 * Creates a new DownloadsBinder instance
	 */
	DownloadsBinder(DownloadsServiceV11 service)
	{
		this.service = service;
	}
}
