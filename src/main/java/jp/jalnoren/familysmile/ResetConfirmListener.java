/*
 * Applies a registration once the user confirms the reset dialog. It stores the subscription built
 * from the owning SubscribeAuthTask and the two FilterState results, then applies it. It then
 * starts AuthenticationService with action "reset" and RegistrationIntentService, enables
 * WebIntentFilterActivity, requests device admin and registers receivers by API level.
 */
package jp.jalnoren.familysmile;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.filter.FilterState;
import app.filter.ServerInfo;
import support.DeviceUtils;

final class ResetConfirmListener implements DialogInterface.OnClickListener {

	final SubscribeAuthTask owner;
	final FilterState authInfo;
	final FilterState deviceInfo;

	ResetConfirmListener(final SubscribeAuthTask owner,
			final FilterState authInfo, final FilterState deviceInfo) {
		this.owner = owner;
		this.authInfo = authInfo;
		this.deviceInfo = deviceInfo;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		FamilySmile application = (FamilySmile) owner.activity.getApplication();
		// Saving comes first, so everything started below runs after the new subscription is
		// stored. authInfo.settings must be a ServerInfo, otherwise the cast throws.
		application.saveSubscription(owner.userInfo.userId, owner.serialNo,
				((ServerInfo) authInfo.settings).host, deviceInfo.profiles, owner.userInfo.userName);
		application.applyNewSettings();
		Intent intent = new Intent(owner.activity, AuthenticationService.class);
		intent.setAction("reset");
		owner.activity.startService(intent);
		owner.activity.startService(new Intent(owner.activity, RegistrationIntentService.class));

		ComponentName webIntentFilterActivity = new ComponentName(owner.activity,
				WebIntentFilterActivity.class);
		PackageManager packageManager = owner.activity.getPackageManager();
		int newState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		int flags = PackageManager.DONT_KILL_APP;
		// DONT_KILL_APP changes the component's state without stopping the running process.
		packageManager.setComponentEnabledSetting(webIntentFilterActivity, newState, flags);

		final Context appCtx = owner.activity.getApplicationContext();

		owner.activity.requestDeviceAdmin();

		if (DeviceUtils.isApi24OrLater()) {
			FamilySmile.registerDataSaverReceiver(appCtx);
		}

		if (DeviceUtils.isApi31OrLater()) {
			FamilySmile.registerAlarmReceiver(appCtx);
		}
	}
}
