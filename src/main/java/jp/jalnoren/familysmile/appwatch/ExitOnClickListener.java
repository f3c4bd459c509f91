/*
 * Handles a dialog button according to mode. Mode 0 only finishes an AppWatchWarnActivity. Any
 * other mode treats the activity as a SettingsBlockActivity, starts AppFilteringService with flag
 * 16, and then finishes it.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class ExitOnClickListener implements DialogInterface.OnClickListener {
	public final int mode;

	final Activity activity;

	public ExitOnClickListener(Activity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Each branch casts the activity, so mode must match the activity class passed in.
		switch (this.mode) {
		case 0:
			((AppWatchWarnActivity) this.activity).finish();
			return;
		default:

			SettingsBlockActivity activity = (SettingsBlockActivity) this.activity;

			Intent serviceIntent = new Intent(activity, AppFilteringService.class);

			serviceIntent.setFlags(16);
			activity.startService(serviceIntent);
			activity.finish();
			break;
		}
	}
}
