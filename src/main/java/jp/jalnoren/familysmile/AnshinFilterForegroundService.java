/*
 * Runs as a foreground service with a low-importance notification that opens MainActivity, and
 * passes start requests on to other services selected by bits in the incoming intent's flags. On
 * creation it starts RestartJobService and schedules job 1 to run it after at least ten seconds.
 * That job starts this service again with bit 1 set, and bit 1 schedules the job again. The cycle
 * goes on while the account is not stopped and the real-tasks permission is missing. onDestroy
 * cancels job 1, and on API 33 or later the service stops itself as soon as it is created.
 */
package jp.jalnoren.familysmile;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.jalnoren.familysmile.appwatch.AppFilteringService;
import jp.jalnoren.familysmile.appwatch.FSAccessibilityService;
import support.DeviceUtils;

public class AnshinFilterForegroundService extends Service {

	/**
	 * サービス再起動用のジョブを登録します。
	 */
	private void scheduleRestart() {
		// Job id 1 is shared with the cancel in onDestroy; scheduling again under the same id
		// replaces any pending job.
		ComponentName component = new ComponentName(this, RestartJobService.class);
		Intent startSvcIntent = new Intent(this, RestartJobService.class);
		startService(startSvcIntent);
		JobScheduler jobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
		JobInfo jobInfo = new JobInfo.Builder(1, component)
				.setMinimumLatency(10 * 1000)
				.build();

		jobScheduler.schedule(jobInfo);
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final void onCreate() {
		// サービスをフォアグランドにします。
		Intent intent = new Intent(this, MainActivity.class);
		int requestCode = 0;
		int flags = 0;
		// From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added only
		// there.
		if (DeviceUtils.isApi31OrLater()) {
			flags = PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pending = PendingIntent.getActivity(this, requestCode, intent, flags);

		// Notification channels exist from API 26; the channel id must match the one given to the
		// builder below.
		if (DeviceUtils.isApi26OrLater()) {
			String chName = getString(R.string.tasktray_description);
			NotificationChannel channel = new NotificationChannel("Foreground_Channel", chName, NotificationManager.IMPORTANCE_LOW);
			channel.enableLights(false);
			channel.enableVibration(false);
			channel.setShowBadge(false);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Foreground_Channel")
				.setContentIntent(pending)
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setTicker(getText(R.string.app_name))
				.setContentTitle(getText(R.string.app_name))
				.setContentText(getText(R.string.tasktray_description))
				.setWhen(System.currentTimeMillis());

		try {
			// The string resource id doubles as the nonzero notification id. A failure here is
			// only logged, so the restart job is still scheduled.
			startForeground(R.string.tasktray_description, builder.build());
		} catch (Exception e) {
			Log.w("NS_FamilySmile", "Failed to startForeground .", e);
		}
		scheduleRestart();

		if (DeviceUtils.isApi33OrLater()) {
			stopSelf();
		}
	}

	@Override
	public final void onDestroy() {
		JobScheduler jobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.cancel(1);

		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky service restarted by the system gets a null intent, and then nothing is passed
		// on.
		if (intent == null) {
			return START_STICKY;
		}

		// The intent's own flags replace the parameter and are read as bits: 1 reschedules the
		// job, 2 starts AppFilteringService, 4 FSAccessibilityService, 0x10 AuthenticationService
		// and 0x20 RegistrationIntentService. For example, flags 6 (2 | 4) start both filtering
		// services.
		flags = intent.getFlags();
		if ((flags & 1) == 1) {
			scheduleRestart();
		}

		if ((flags & 2) == 2) {
			Intent serviceIntent = new Intent(this, AppFilteringService.class);
			String action = intent.getStringExtra("appAction");
			if (action != null) {
				serviceIntent.setAction(action);
			}
			// The forwarded service gets its own flags from the appFlags extra, or 0 when that
			// extra is absent.
			serviceIntent.addFlags(intent.getIntExtra("appFlags", 0));
			startService(serviceIntent);
		}

		if ((flags & 4) == 4) {
			Intent serviceIntent = new Intent(this, FSAccessibilityService.class);
			String action = intent.getStringExtra("accessibilityAction");
			if (action != null) {
				serviceIntent.setAction(action);
			}
			serviceIntent.addFlags(intent.getIntExtra("accessibilityFlag", 0));
			startService(serviceIntent);
		}

		if ((flags & 0x10) == 0x10) {
			Intent serviceIntent = new Intent(this, AuthenticationService.class);
			String action = intent.getStringExtra("authenticationAction");
			if (action != null) {
				serviceIntent.setAction(action);
			}
			startService(serviceIntent);
		}

		if ((flags & 0x20) == 0x20) {
			Intent serviceIntent = new Intent(this, RegistrationIntentService.class);
			startService(serviceIntent);
		}

		return START_STICKY;
	}

	/**
	 * ジョブサービス
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static class RestartJobService extends JobService {
		@Override
		public final boolean onStartJob(JobParameters params) {
			// A restart happens only while the account is not stopped, the real-tasks permission
			// is missing and the device runs API 26 or later. The restarted service schedules the
			// next run through bit 1.
			if (!AccountStore.getInstance().isStopped() && !DeviceUtils.hasRealTasksPermission(getApplicationContext()) && DeviceUtils.isApi26OrLater()) {
				Intent intent = new Intent(this, AnshinFilterForegroundService.class);
				intent.addFlags(1);
				startForegroundService(intent);
				return true;
			}

			return false;
		}

		@Override
		public final boolean onStopJob(JobParameters params) {
			stopSelf();
			return false;
		}
	}
}
