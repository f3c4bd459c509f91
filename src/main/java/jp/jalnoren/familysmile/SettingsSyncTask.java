/*
 * Synchronises filter rules with the server from the settings screen while a modal progress dialog
 * is shown. The background step checks the account's state and downloads all rules only when that
 * check passes with isSubscriber 0 or 1. The result step saves the rules and restarts the
 * filtering services on success, wipes local data when isSubscriber is 10, and otherwise shows an
 * error dialog.
 */
package jp.jalnoren.familysmile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.HttpURLConnection;

import app.filter.FilterState;
import app.filter.RegistrationRequest;
import app.filter.ContentsResponse;
import app.filter.UrlRequest;
import filter.model.HttpResult;
import jp.jalnoren.familysmile.appwatch.AppFilteringService;
import jp.jalnoren.familysmile.appwatch.FSAccessibilityService;
import support.DeviceUtils;

final class SettingsSyncTask extends AsyncTask {

	final SettingsActivity activity;


	SettingsSyncTask(final SettingsActivity activity) {
		this.activity = activity;
	}


	@Override
	protected final void onPreExecute() {
		activity.progressDialog = ProgressDialog.show(
				activity, null, activity.getString(R.string.pref_sync_settings_dialog_progress),
				false, false, null);
	}

	@Override
	protected final Object doInBackground(final Object[] voids) {
		FamilySmile fs = (FamilySmile) activity.getApplicationContext();

		UrlRequest urlRequest = new UrlRequest();
		// The account id is sent in the url field of the request.
		urlRequest.url = AccountStore.getInstance().getAccountId();
		ContentsResponse authState = fs.fetchServerTime(urlRequest);
		HttpResult result = authState;
		// Rules are fetched only after a successful HTTP 200 response that is valid, has status 0
		// and has isSubscriber 0 or 1. In every other case the ContentsResponse itself is
		// returned; isSubscriber 10, for example, reaches the result step unchanged.
		if (result.success && HttpURLConnection.HTTP_OK == result.responseCode
				&& authState.valid && authState.status == 0) {
			int i = authState.isSubscriber;
			if (i == 0 || i == 1) {
				RegistrationRequest request = new RegistrationRequest();
				request.accountId = AccountStore.getInstance().getAccountId();
				request.accessToken = AccountStore.getInstance().getAffiliateKey();
				result = fs.fetchAllRules(request, AccountStore.getInstance().getAffiliateKey());
			}
		}

		return result;
	}

	@Override
	protected final void onPostExecute(final Object result_obj) {
		HttpResult result = (HttpResult)result_obj;
		Intent service, serviceImpl;
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}

		if (result.success && HttpURLConnection.HTTP_OK == result.responseCode) {
			// A successful result that is not a ContentsResponse came from fetchAllRules and is
			// cast to FilterState; its profiles are saved before the services restart.
			if (!(result instanceof ContentsResponse)) {
				FamilySmile fs = (FamilySmile)activity.getApplicationContext();
				fs.saveSyncResults(((FilterState)result).profiles);

				service = new Intent(activity, AppFilteringService.class);

				// Without DeviceUtils' real-tasks permission, both AppFilteringService and
				// FSAccessibilityService start with flag 1. With it, only AppFilteringService
				// starts, with flags 1 and 64.
				if (!DeviceUtils.hasRealTasksPermission(activity.getApplicationContext())) {
					Intent updateService = new Intent(activity, AppFilteringService.class);
					updateService.addFlags(1);
					activity.startService(updateService);
					serviceImpl =
							new Intent(activity, FSAccessibilityService.class);
					serviceImpl.addFlags(1);
				} else {
					service.setFlags(1);
					service.addFlags(64);
					serviceImpl = service;
				}
				activity.startService(serviceImpl);

				fs.refreshUi();
				fs.reschedule();

				Toast.makeText(activity,R.string.pref_sync_settings_succeeded, Toast.LENGTH_LONG).show();
				return;
			}
			if (result instanceof ContentsResponse) {
				switch (((ContentsResponse) result).isSubscriber) {
				// Value 10 clears all local data and shows a non-cancelable dialog whose OK button
				// goes to ButtonClickListener mode 4. Any other value falls through to the error
				// dialog.
				case 10:
					FamilySmile application = (FamilySmile)activity.getApplicationContext();
					application.clearAllData();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity)
							.setCancelable(false)
							.setTitle(R.string.subscribe_msg_title_unreg)
							.setMessage(R.string.subscribe_msg_already_unreg)
							.setPositiveButton(android.R.string.ok, new ButtonClickListener(4, this));
					activity.alertDialog = builder.show();
					return;
				}
			}
		}
		// No error dialog is shown on a finishing activity. A 503 response selects the maintenance
		// texts, and every other failure selects the generic ones.
		if (activity.isFinishing()) {
			return;
		}
		int titleResId, messageResId;

		if (result.responseCode == HttpURLConnection.HTTP_UNAVAILABLE){
			titleResId = R.string.maintenance_title;
			messageResId = R.string.pref_sync_settings_error_maintenance;
		} else  {
			titleResId = R.string.err_title;
			messageResId = R.string.pref_sync_settings_failed;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
		.setTitle(titleResId)
		.setMessage(messageResId)
		.setPositiveButton(android.R.string.ok, null);
		activity.alertDialog = builder.show();
	}
}
