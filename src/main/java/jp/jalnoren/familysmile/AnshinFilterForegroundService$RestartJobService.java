package jp.jalnoren.familysmile;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import support.DeviceUtils;

/**
 * ジョブサービス
 */
@TargetApi(Build.VERSION_CODES.O)
public class AnshinFilterForegroundService$RestartJobService extends JobService {
	@Override
	public final boolean onStartJob(JobParameters params) {
		if (!AccountStore.getInstance().isStopped() && !DeviceUtils.hasRealTasksPermission(getApplicationContext()) && DeviceUtils.isApi26OrLater()) {
			Intent intent = new Intent(this, AnshinFilterForegroundService.class);
			intent.addFlags(1);
			android.support.v4.app.q_2.o(this, intent);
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
