package jp.jalnoren.familysmile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.net.HttpURLConnection;

import app.filter.FilterKind;
import app.filter.StatusResult;

/**
 * ブロックされた URL の解除を保護者に申請するタスク。
 */
final class UrlReleaseRequestTask extends AsyncTask<Void, Void, Object> {
	private final String url;

	final MainActivity activity;

	UrlReleaseRequestTask(MainActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	protected final void onPreExecute() {
		activity.progressDialog = ProgressDialog.show(activity, null,
				activity.getString(R.string.release_request_app_dialog_prog),
				false, false, null);
	}

	@Override
	protected final Object doInBackground(Void... params) {
		return ((FamilySmile) activity.getApplicationContext()).requestRelease(FilterKind.URL,
				this.url, this.url);
	}

	@Override
	protected final void onPostExecute(Object result) {
		StatusResult statusResult = (StatusResult) result;

		if ((activity.progressDialog != null) && (activity.progressDialog.isShowing())) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}

		int selected;
		switch (statusResult.status) {
		case 0:
			new AlertDialog.Builder(activity)
					.setTitle(R.string.release_request_app_message_finish_title)
					.setMessage(R.string.release_request_app_message_finish_desc2)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			return;
		case 1:
			// 解除されたので、申請した URL を開く。
			MainActivity.loadUrlFiltered(activity, this.url);
			return;
		case 2:
			selected = R.string.release_request_app_dialog_err1;
			break;
		case 3:
			selected = R.string.release_request_app_dialog_err2;
			break;
		default:
			if ((statusResult.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) || (statusResult.responseCode == HttpURLConnection.HTTP_UNAVAILABLE)) {
				selected = R.string.release_request_app_dialog_err3;
			} else {
				selected = R.string.release_request_err1;
			}
			break;
		}
		new AlertDialog.Builder(activity).setTitle(null).setMessage(selected)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
