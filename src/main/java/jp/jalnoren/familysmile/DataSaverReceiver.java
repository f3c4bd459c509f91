/*
 * Keeps a data-saver notification in step with the system's background-restriction setting. On
 * ACTION_RESTRICT_BACKGROUND_CHANGED it posts a low-importance notification that opens
 * DataSaverGuideActivity when DeviceUtils reports data saver active, and cancels it otherwise.
 * Both paths use the same tag and id 1, so a repeated post replaces the previous notification.
 */
package jp.jalnoren.familysmile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import jp.jalnoren.familysmile.appwatch.DataSaverGuideActivity;
import support.DeviceUtils;

final class DataSaverReceiver extends BroadcastReceiver {

	public DataSaverReceiver() {
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {

		if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED.equals(intent.getAction())) {
			// Without notification permission the receiver returns before either branch, so an
			// earlier notification is not cancelled either.
			if (!DeviceUtils.hasNotificationPermission(context)) {
				return;
			}

			NotificationManagerCompat nmc = NotificationManagerCompat.from(context);
			if (DeviceUtils.isDataSaverActive(context)) {
				Intent mainIntent = new Intent(context, DataSaverGuideActivity.class);
				int pendingFlag = 0;
				// Android 12 and later require every PendingIntent to state its mutability, so
				// FLAG_IMMUTABLE is added when DeviceUtils.isApi31OrLater() holds.
				if (DeviceUtils.isApi31OrLater()) {
					pendingFlag = PendingIntent.FLAG_IMMUTABLE;
				}
				PendingIntent pi = PendingIntent.getActivity(context, 0,
				    mainIntent, pendingFlag);
				String channelId = "DataSaver_Channel";
				// Notification channels exist only from API 26 on. Creating a channel whose id
				// already exists leaves its importance unchanged, so this runs on each broadcast.
				if (DeviceUtils.isApi26OrLater()) {
					NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.data_saver_notify_message), NotificationManager.IMPORTANCE_LOW);
					channel.enableLights(false);
					channel.enableVibration(false);
					channel.setShowBadge(false);
					context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
				}
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
				// Auto-cancel removes the notification once its content intent is tapped.
				builder.setSmallIcon(R.drawable.ic_stat_notify)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.data_saver_notify_message))
					.setAutoCancel(true)
					.setContentIntent(pi);
				final Notification notification = builder.build();
				nmc.notify("DATA_SAVER_NOTIFICATION_TAG", 1, notification);
			} else {
				nmc.cancel("DATA_SAVER_NOTIFICATION_TAG", 1);
			}
		}
	}
}
