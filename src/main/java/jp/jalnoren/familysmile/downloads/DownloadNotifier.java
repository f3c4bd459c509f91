/*
 * Posts one notification per download, keyed by the download id cast to int.
 * showProgressNotification posts or replaces an ongoing progress notice and records the id.
 * showFinishedNotification replaces it with a notice that opens the file or a downloads screen,
 * and drops the id. The recorded ids are what cancelAllNotifications cancels. Both show methods
 * return early without notification permission, and from API 26 they create the shared
 * "Download_Channel" before posting.
 */
package jp.jalnoren.familysmile.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.Iterator;

import jp.jalnoren.familysmile.MainActivity;
import jp.jalnoren.familysmile.R;
import support.DeviceUtils;

/** 
 * ダウンロードの通知を管理する
 */
public final class DownloadNotifier
{
	private static DownloadNotifier instance;
	private final Context context;
	private final NotificationManager notificationManager;
	/**
	 * Ids whose progress notice may still be showing; guarded by this object's lock.
	 */
	private final HashSet activeNotificationIds = new HashSet();

	/**
	 * コンストラクタ
	 */
	private DownloadNotifier(Context context)
	{
		this.context = context;
		this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Keeps the first caller's context; later calls return the same instance whatever context they
	 * pass.
	 */
	public static DownloadNotifier getInstance(Context context) {
		if (instance == null) {
			synchronized (DownloadNotifier.class) {
				if (instance == null) {
					instance = new DownloadNotifier(context);
				}
			}
		}
		return instance;
	}
	
	final synchronized void showFinishedNotification(DownloadInfo info) {
		if (!DeviceUtils.hasNotificationPermission(context)) return;
		
		// Only finished states pass, meaning bit 512 is set; for example 512, 528 and 549 pass,
		// while 257 or 1024 return here.
		if ((info.state & 512) != 512)
		{
			return;
		}
		String title = "";
		Intent intent = null;

		// State 512 opens the file itself, 528 and 549 get their own titles, and any other
		// finished state uses the failure title; every case except 512 opens a downloads screen
		// instead of the file.
		switch (info.state) {
			case 512:
					title = context.getString(R.string.downloads_notify_succeeded);
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri;
					// From API 29 the stored content_uri is opened. Below that the file path is
					// used, wrapped by the FileProvider from API 24 because plain file Uris cannot
					// be shared there.
					if (DeviceUtils.isApi29OrLater()) {
						uri = Uri.parse(info.contentUri);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						if (!DeviceUtils.isApi24OrLater()) {
							uri = Uri.fromFile(info.getFile());
						} else {
							uri = FileProvider.getUriForFile(context, "jp.jalnoren.familysmile.fileprovider", info.getFile());
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					}
					intent.setDataAndType(uri, info.mimeType);
					break;
			
			case 528:
					title = context.getString(R.string.downloads_notify_blocked);
					if (DeviceUtils.isApi29OrLater()) {
						intent = new Intent(context, MainActivity.class);
						intent.setAction("jp.jalnoren.familysmile.MainActivity.ACTION_VIEW_DOWNLOAD");
					} else {
						intent = new Intent(context, DownloadsActivityV11.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					break;
	    	
			case 549:
					title = context.getString(R.string.downloads_notify_authenticate_failed);
					if (DeviceUtils.isApi29OrLater()) {
						intent = new Intent(context, MainActivity.class);
						intent.setAction("jp.jalnoren.familysmile.MainActivity.ACTION_VIEW_DOWNLOAD");
					} else {
						intent = new Intent(context, DownloadsActivityV11.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					break;
					
			default:
					title = context.getString(R.string.downloads_notify_failed);
					if (DeviceUtils.isApi29OrLater()) {
						intent = new Intent(context, MainActivity.class);
						intent.setAction("jp.jalnoren.familysmile.MainActivity.ACTION_VIEW_DOWNLOAD");
					} else {
						intent = new Intent(context, DownloadsActivityV11.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					break;
		}
		NotificationCompat.Builder mBuilder = null;
		// The int id serves as both notification id and PendingIntent request code, so a
		// download's finished notice replaces its own progress notice.
		int itemId = (int)info.id;
		int flags = 0;
		// API 31 requires a mutability flag; below it no flag is passed.
		if (DeviceUtils.isApi31OrLater()) {
			flags = PendingIntent.FLAG_IMMUTABLE;
		}
		// The request code itemId keeps each download's PendingIntent separate; without it, the
		// identical intents built for states like 528 would match and share one PendingIntent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, itemId, intent, flags);
		String channelId = "Download_Channel";
		// Creating a channel that already exists only updates its name, so the channel label
		// follows the latest title.
		if (DeviceUtils.isApi26OrLater()) {
			NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
			channel.enableLights(false);
			channel.enableVibration(false);
			channel.setShowBadge(false);
			NotificationManager nm = context.getSystemService(NotificationManager.class);
			nm.createNotificationChannel(channel);
		}
		// Auto-cancel removes the notice when it is tapped.
		mBuilder = new NotificationCompat.Builder(context, channelId)
			.setTicker(title)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(info.fileName)
				.setContentText(title)
				.setContentIntent(resultPendingIntent);
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.notify(itemId, mBuilder.build());

		// Drops the id so that cancelAllNotifications no longer targets this finished notice.
		synchronized (this) {
			activeNotificationIds.remove(Integer.valueOf(itemId));
		}
	}

	/**
	 * ダウンロード中、ユーザーが、ダウンロードをキャンセルしたり確認できるダウンロード中のnotification設定
	 */
	final synchronized void showProgressNotification(DownloadInfo info) {
		if (!DeviceUtils.hasNotificationPermission(context)) return;
		
		// Finished states (bit 512 set) and state 1024 get no progress notice.
		if (((info.state & 512) == 512) ||
				(info.state == 1024))
		{
			return;
		}
		String downloading = context.getString(R.string.downloads_running);
		
		long           max = info.totalSize;
		long      progress = info.currentSize;
		long   percent;
		
		// サイズが不明な場合は100%とする
		if (0 < max) {
			// For example, 250 of 1000 bytes gives 25; the result is clamped to 0 through 100 in
			// case the current size exceeds the total.
			percent = Math.max(0, Math.min(100, (progress * 100) / max));
		} else {
			percent = 100;
		}

		Intent intent;
		// From API 29 a tap opens MainActivity with the cancel action and the file name as
		// "title"; below that it opens DownloadsActivityV11.
		if (DeviceUtils.isApi29OrLater()) {
			intent = new Intent(context, MainActivity.class);
			intent.setAction("jp.jalnoren.familysmile.MainActivity.ACTION_CANCEL_DOWNLOAD");
			intent.putExtra("title", info.fileName);
		} else {
			intent = new Intent(context, DownloadsActivityV11.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		NotificationCompat.Builder mBuilder = null;
		int itemId = (int)info.id;
		// "item_id" carries the download id to the activity that receives the intent.
		intent.putExtra("item_id", itemId);

		int flags = 0;
		if (DeviceUtils.isApi31OrLater()) {
			flags = PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, itemId, intent, flags);
		
		Notification notice = null;
		// API 31 and up uses custom small and big layouts with a cancel button, API 29 and 30 use
		// only the small layout, and API 26 to 28 use the standard progress fields. The cancel
		// button carries the PendingIntent from API 29, while API 26 to 28 set it as the content
		// intent.
		if (DeviceUtils.isApi26OrLater()) {
			String channelId = "Download_Channel";
			NotificationChannel channel = new NotificationChannel(channelId, downloading, NotificationManager.IMPORTANCE_LOW);
			channel.enableLights(false);
			channel.enableVibration(false);
			channel.setShowBadge(false);
			NotificationManager nm = context.getSystemService(NotificationManager.class);
			nm.createNotificationChannel(channel);
			mBuilder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.setAutoCancel(true);
			if (DeviceUtils.isApi31OrLater()) {
				mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
				RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
				remoteView.setTextViewText(R.id.text_title, info.fileName);
				remoteView.setTextViewText(R.id.text_host, Uri.parse(info.url).getHost());
				remoteView.setTextViewText(R.id.text_progress, percent + "%");
				// The bar is indeterminate when the total size is unknown (0 or less); in that
				// case percent shows 100.
				remoteView.setProgressBar(R.id.progress, 100, (int)percent, max <= 0);
				remoteView.setOnClickPendingIntent(R.id.download_notification_button_cancel, resultPendingIntent);
				mBuilder.setCustomContentView(remoteView);
				RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.download_notification_big);
				bigView.setTextViewText(R.id.text_title, info.fileName);
				bigView.setTextViewText(R.id.text_host, Uri.parse(info.url).getHost());
				bigView.setTextViewText(R.id.text_progress, percent + "%");
				bigView.setProgressBar(R.id.progress, 100, (int)percent, max <= 0);
				bigView.setOnClickPendingIntent(R.id.download_notification_button_cancel, resultPendingIntent);
				mBuilder.setContentTitle(info.fileName);
				mBuilder.setCustomBigContentView(bigView);
			} else if (DeviceUtils.isApi29OrLater()) {
				RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
				remoteView.setTextViewText(R.id.text_title, info.fileName);
				remoteView.setTextViewText(R.id.text_host, Uri.parse(info.url).getHost());
				remoteView.setTextViewText(R.id.text_progress, percent + "%");
				remoteView.setProgressBar(R.id.progress, 100, (int)percent, max <= 0);
				remoteView.setOnClickPendingIntent(R.id.download_notification_button_cancel, resultPendingIntent);
				mBuilder.setCustomContentView(remoteView);
			} else {
				mBuilder.setWhen(0)
					.setContentTitle(info.fileName)
					.setContentInfo(percent + "%")
					.setContentText(Uri.parse(info.url).getHost())
					.setProgress(100, (int)percent, max <= 0)
					.setContentIntent(resultPendingIntent);
				
			}
			notice = mBuilder.build();
		} else {
			// Below API 26 the platform builder is used, with no channel.
			notice = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.setWhen(0)
				.setContentTitle(info.fileName)
				.setContentInfo(percent + "%")
				.setContentText(Uri.parse(info.url).getHost())
				.setProgress(100, (int)percent, max <= 0)
				.setContentIntent(resultPendingIntent)
				.getNotification();
		}
		// Posted under the same id each time, so every progress update replaces the previous
		// notice.
		notificationManager.notify(itemId, notice);
		synchronized (this) {
			// Recorded after posting so that cancelAllNotifications can remove the notice later.
			activeNotificationIds.add(Integer.valueOf(itemId));
		}
	}

	/** 指定のnotification(IDで指定)に対してキャンセルの処理要求を行う */
	public final void cancelNotification(int id)
	{
		// Works for any id, tracked or not, and leaves activeNotificationIds unchanged.
		notificationManager.cancel(id);
	}

	/** 指定のダウンロードの通知に対してキャンセルするよう要求を行う */
	final void cancelDownloadNotification(DownloadInfo info) {
		// Cancels by the same int cast of info.id that both show methods post under.
		notificationManager.cancel((int)info.id);
	}

	/** アクティブなすべての通知に対してキャンセルするよう要求を行う */
	final void cancelAllNotifications() {
		synchronized (this) {
			// Ids are cancelled but left in the set; only showFinishedNotification removes them.
			final Iterator it = activeNotificationIds.iterator();
			
			while (it.hasNext()) {
				int id = ((Integer)it.next()).intValue();
				cancelNotification(id);
			}
		}
	}
}
