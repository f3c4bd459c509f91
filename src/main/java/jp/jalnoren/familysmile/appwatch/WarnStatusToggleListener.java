/*
 * Saves the warning switch state for one app and notifies the monitoring services. The package
 * from the activity's "pkg" extra keys a JSON-encoded AppWarnStatus in
 * SHARED_PREFS_WARN_APPS_STATUS. On each change the status is read, created if needed, given the
 * new enabled value, and written back. AppFilteringService is then started with flag 256, and
 * without real task permission FSAccessibilityService is also started with flag 2.
 */
package jp.jalnoren.familysmile.appwatch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import value.primitive.JsonConverter;
import rules.AppWarnStatus;
import support.DeviceUtils;

final class WarnStatusToggleListener implements
		CompoundButton.OnCheckedChangeListener {
	final AppWatchWarnActivity activity;

	WarnStatusToggleListener(AppWatchWarnActivity activity) {
		this.activity = activity;
	}

	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		SharedPreferences sp = DeviceUtils.getNamedPrefs(
				activity.getApplicationContext(),
				"SHARED_PREFS_WARN_APPS_STATUS");

		JsonConverter converter = new JsonConverter();
		AppWarnStatus status = (AppWarnStatus) converter
				.fromJson(AppWarnStatus.class, sp.getString(
						activity.intent.getStringExtra("pkg"), null));
		// If fromJson yields null, a new status holding the package name is made, so the first
		// toggle for an app creates its entry.
		if (status == null) {
			status = new AppWarnStatus();
			status.packageName = activity.intent.getStringExtra("pkg");
		}

		status.enabled = isChecked;

		// commit() stores the value synchronously, before either service is started.
		sp.edit().putString(activity.intent.getStringExtra("pkg"),
				converter.toJson(status)).commit();

		Intent intent = new Intent(activity, AppFilteringService.class);

		intent.addFlags(256);

		activity.startService(intent);
		if (!DeviceUtils.hasRealTasksPermission(activity
				.getApplicationContext())) {
			Intent i = new Intent(activity, FSAccessibilityService.class);

			i.addFlags(2);

			activity.startService(i);
		}
	}
}
