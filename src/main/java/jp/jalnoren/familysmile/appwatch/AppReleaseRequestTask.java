/*
 * Sends an app release request in the background and shows the outcome in the activity that
 * started it. The type field selects the activity class: 0 casts the held activity to
 * AppWatchBlockActivity, and any other value casts it to AppWatchWarnActivity, so the caller must
 * pass a matching activity. onPreExecute stores a progress dialog in the activity's progressDialog
 * field. doInBackground asks the application object for the release, and onPostExecute dismisses
 * that dialog and branches on the returned status. On status 1 the package is saved as allowed in
 * shared preferences, the filtering services are started, and the activity finishes.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.filter.FilterKind;
import app.filter.StatusResult;
import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.FamilySmile;
import jp.jalnoren.familysmile.R;
import support.DeviceUtils;

final class AppReleaseRequestTask extends AsyncTask<Void, Void, Object> {
	private String packageName, packageLabel;

	// 0: started from AppWatchBlockActivity, otherwise from AppWatchWarnActivity
	public final int type;

	final Activity activity;

	public AppReleaseRequestTask(Activity activity, String packageName,
			String packageLabel, int type) {
		this.type = type;
		this.activity = activity;
		this.packageName = packageName;
		this.packageLabel = packageLabel;
	}

	@Override
	protected final Object doInBackground(Void... params) {
		// Both branches make the same requestRelease call and differ only in the cast, which
		// throws ClassCastException if type and activity class disagree.
		switch (this.type) {
		case 0:
			return ((FamilySmile) ((AppWatchBlockActivity) this.activity)
					.getApplicationContext()).requestRelease(FilterKind.APP,
					this.packageName, this.packageLabel);
		default:
			return ((FamilySmile) ((AppWatchWarnActivity) this.activity)
					.getApplicationContext()).requestRelease(FilterKind.APP,
					this.packageName, this.packageLabel);
		}
	}

	@Override
	protected final void onPostExecute(Object result) {
		// The cast assumes the background call returned a StatusResult, and the status read below
		// requires it to be non-null.
		StatusResult statusResult = (StatusResult) result;

		switch (this.type) {
		case 0: {
			AppWatchBlockActivity blockActivity = (AppWatchBlockActivity) this.activity;

			// The dialog is dismissed before branching on status, so the one from onPreExecute is
			// closed whatever the outcome. Clearing the field keeps a later check from finding the
			// dismissed dialog.
			if ((blockActivity.progressDialog != null)
					&& (blockActivity.progressDialog.isShowing())) {
				blockActivity.progressDialog.dismiss();
				blockActivity.progressDialog = null;
			}

			// Status 0 shows the request-sent state. Status 1 means the release was granted, with
			// the package name carried in message. Every other status shows an error dialog.
			switch (statusResult.status) {
			case 0:
				blockActivity.showRequestFinished(this.packageName);
				break;
			case 1:
				String releasedPackage = statusResult.message;

				// When the account is stopped nothing is written and no service is started, but
				// the activity still finishes below.
				if (!AccountStore.getInstance().isStopped()) {
					SharedPreferences appsPrefs = DeviceUtils.getNamedPrefs(
							blockActivity.getApplicationContext(),
							"SHARED_PREFS_APPS");

					// The allow entry is written, and the services started, only when
					// SHARED_PREFS_APPS has no entry for the package yet. An existing entry of any
					// value is left as it is.
					if (!appsPrefs.contains(releasedPackage)) {
						SharedPreferences.Editor appsEditor = appsPrefs.edit();
						appsEditor.putString(releasedPackage, "allow");
						appsEditor.commit();

						SharedPreferences.Editor appSettingsEditor = DeviceUtils
								.getNamedPrefs(
										blockActivity
												.getApplicationContext(),
										"SHARED_PREFS_APP_SETTINGS").edit();

						appSettingsEditor.remove("Hash");
						appSettingsEditor.commit();

						// commit() writes synchronously, so both preference changes are stored
						// before the service is started with flag 1.
						Intent serviceIntent = new Intent(blockActivity,
								AppFilteringService.class);

						serviceIntent.setFlags(1);
						blockActivity.startService(serviceIntent);
						// Without real task permission, the accessibility service is started as
						// well.
						if (!DeviceUtils.hasRealTasksPermission(blockActivity
								.getApplicationContext())) {
							blockActivity.startService(new Intent(
									blockActivity,
									FSAccessibilityService.class));
						}
					}
				}

				blockActivity.finish();
				break;
			default:
				// Status 2 and status 3 each get their own message first. Otherwise an HTTP 500 or
				// 503 gives err3, and anything else, e.g. status 4 with code 404, gives the
				// generic release_request_err1.
				int selected;
				if (statusResult.status == 2) {
					selected = R.string.release_request_app_dialog_err1;
				} else if (statusResult.status == 3) {
					selected = R.string.release_request_app_dialog_err2;
				} else if ((statusResult.responseCode == 500)
						|| (statusResult.responseCode == 503)) {
					selected = R.string.release_request_app_dialog_err3;
				} else {
					selected = R.string.release_request_err1;
				}

				// Any exception from building or showing the dialog is swallowed, leaving the
				// activity open with no message.
				try {
					// The block path passes 1 to DialogButtonListener, and the warning path passes
					// 2.
					blockActivity.stopDialog = new AlertDialog.Builder(blockActivity)
							.setTitle(null).setMessage(selected)
							.setPositiveButton(android.R.string.ok, new DialogButtonListener(1))
							.show();
				} catch (Exception e) {
				}
				break;
			}
			break;
		}
		default: {
			AppWatchWarnActivity warnActivity = (AppWatchWarnActivity) this.activity;

			if ((warnActivity.progressDialog != null)
					&& (warnActivity.progressDialog.isShowing())) {
				warnActivity.progressDialog.dismiss();
				warnActivity.progressDialog = null;
			}

			switch (statusResult.status) {
			case 0:
				warnActivity.showRequestFinished(this.packageName);
				break;
			case 1:
				String releasedPackage = statusResult.message;

				if (!AccountStore.getInstance().isStopped()) {
					SharedPreferences appsPrefs = DeviceUtils.getNamedPrefs(
							warnActivity.getApplicationContext(),
							"SHARED_PREFS_APPS");
					if (!appsPrefs.contains(releasedPackage)) {
						SharedPreferences.Editor appsEditor = appsPrefs.edit();
						appsEditor.putString(releasedPackage, "allow");
						appsEditor.commit();
						SharedPreferences.Editor appSettingsEditor = DeviceUtils
								.getNamedPrefs(
										warnActivity
												.getApplicationContext(),
										"SHARED_PREFS_APP_SETTINGS").edit();

						appSettingsEditor.remove("Hash");
						appSettingsEditor.commit();

						// Unlike the block path, a granted release from the warning screen also
						// removes the package from SHARED_PREFS_WARN_APPS.
						SharedPreferences warnAppsPrefs = DeviceUtils.getNamedPrefs(
								warnActivity.getApplicationContext(),
								"SHARED_PREFS_WARN_APPS");
						if (warnAppsPrefs.contains(releasedPackage)) {
							SharedPreferences.Editor warnAppsEditor = warnAppsPrefs
									.edit();
							warnAppsEditor.remove(releasedPackage);
							warnAppsEditor.commit();
						}

						Intent serviceIntent = new Intent(warnActivity,
								AppFilteringService.class);

						serviceIntent.setFlags(1);
						warnActivity.startService(serviceIntent);

						if (!DeviceUtils.hasRealTasksPermission(warnActivity
								.getApplicationContext())) {
							warnActivity
									.startService(new Intent(warnActivity,
											FSAccessibilityService.class));
						}
					}
				}

				// This runs for every status 1, even when the account is stopped or the package
				// was already listed. With real task permission the filtering service's monitor is
				// asked to stop; otherwise the accessibility service skips one warning.
				if (DeviceUtils.hasRealTasksPermission(warnActivity
						.getApplicationContext())) {
					AppFilteringService.requestMonitorStop();
				} else {
					FSAccessibilityService.skipWarnOnce();
				}
				warnActivity.finish();
				break;
			default:
				int selected;
				if (statusResult.status == 2) {
					selected = R.string.release_request_app_dialog_err1;
				} else if (statusResult.status == 3) {
					selected = R.string.release_request_app_dialog_err2;
				} else if ((statusResult.responseCode == 500)
						|| (statusResult.responseCode == 503)) {
					selected = R.string.release_request_app_dialog_err3;
				} else {
					selected = R.string.release_request_err1;
				}

				try {
					warnActivity.stopDialog = new AlertDialog.Builder(warnActivity)
							.setTitle(null)
							.setMessage(selected)
							.setPositiveButton(android.R.string.ok,
									new DialogButtonListener(2)).show();
				} catch (Exception e) {
				}
				break;
			}
			break;
		}
		}
	}

	@Override
	protected final void onPreExecute() {
		// ProgressDialog.show is called with indeterminate and cancelable both false, so the user
		// cannot dismiss the dialog before onPostExecute closes it.
		switch (this.type) {
		case 0:
			AppWatchBlockActivity blockActivity = (AppWatchBlockActivity) this.activity;

			blockActivity.progressDialog = ProgressDialog.show(blockActivity, null,
					blockActivity.getString(R.string.release_request_app_dialog_prog),
					false, false, null);
			break;
		default:
			AppWatchWarnActivity warnActivity = (AppWatchWarnActivity) this.activity;
			warnActivity.progressDialog = ProgressDialog.show(warnActivity, null,
					warnActivity.getString(R.string.release_request_app_dialog_prog),
					false, false, null);
		}
	}
}
