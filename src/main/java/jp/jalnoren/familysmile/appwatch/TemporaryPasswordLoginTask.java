/*
 * Checks a temporary password against the server on a background thread for
 * DeviceSettingsActivity. onPreExecute shows a progress dialog only for a non-empty password with
 * a network present. doInBackground fails locally on no network or an empty password, and
 * otherwise sends AccountParams to the URL in UrlStore slot 5. onPostExecute dismisses the dialog,
 * then either restarts monitoring and finishes the activity or maps the reason code to an error
 * message.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import app.filter.AccountParams;
import app.filter.InfoRequest;
import app.filter.InfoResult;
import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.R;
import jp.jalnoren.familysmile.UrlStore;
import support.DeviceUtils;

final class TemporaryPasswordLoginTask extends AsyncTask {
    final DeviceSettingsActivity activity;

    final ConnectivityManager connectivityManager;

    final String password;

    @Override
    protected final Object doInBackground(Object[] objs) {
        String err;
        InfoResult inforesult;

        // No network: fail with "network_down" before any request is built.
        if (connectivityManager.getActiveNetworkInfo() == null) {
            inforesult = new InfoResult();
            inforesult.ok = false;
            err = "network_down";
        } else {
            String tmp_password = password;

            // A non-empty password goes to the server, and its InfoResult is returned as is,
            // carrying the server's own reason.
            if (!"".equals(tmp_password)) {
                AccountParams params = new AccountParams();
                params.password = tmp_password;
                params.termId = AccountStore.getInstance().getAccountId();

                UrlStore store = UrlStore.getInstance();
                InfoRequest request = new InfoRequest(store.getUrl(5));

                return (InfoResult) request.send(params);
            }

            // An empty password is reported as "pasword_not_match", which onPostExecute maps to
            // block_temporary_error, the same message as a wrong password.
            inforesult = new InfoResult();
            inforesult.ok = false;
            err = "pasword_not_match";
        }

        inforesult.reason = err;
        return inforesult;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        InfoResult inforesult = (InfoResult) obj;
        Dialog dialog = activity.progressDialog;
        // The dialog is null or hidden when onPreExecute skipped it for empty input or no network.
        if (dialog != null && dialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        if (inforesult.ok) {
            // Success restarts monitoring through the filtering service when real task access is
            // permitted, otherwise through the accessibility service's check task.
            if (DeviceUtils.hasRealTasksPermission(
                activity.getApplicationContext())) {
                AppFilteringService.requestForegroundStart();
            } else {
                FSAccessibilityService.startCheckTask();
            }

            activity.finish();
        } else {
            // Fallback for a null or unlisted reason, e.g. an unknown server reason keeps the
            // generic server error.
            String message = activity.getString(R.string.admin_login_error_server);
            String reason = inforesult.reason;

            if (reason != null) {
                if (reason.equals("network_down")) {
                    message = activity.getString(R.string.admin_login_error_network);
                }
                else if (inforesult.reason.equals("pasword_not_match")) {
                    message = activity.getString(R.string.block_temporary_error);
                }
                else if (inforesult.reason.equals("maintenance")) {
                    message = activity.getString(R.string.admin_login_error_maintenance);
                }
            }

            DeviceSettingsActivity.showErrorMessage(activity, message);
        }
    }

    @Override
    protected final void onPreExecute() {
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        // These are the opposite of doInBackground's local failure checks, so the dialog appears
        // only when a server call will follow.
        if (!"".equals(password) && networkinfo != null) {
            activity.progressDialog = ProgressDialog.show(
                activity,
                null,
                activity.getString(R.string.msg_authenticating), false, false
            );
            activity.progressDialog.setMax(1);
        }
    }

    @Override
    protected final void onProgressUpdate(Object[] objs) {
        // Progress values are expected as Integer and only the first one is used.
        Integer[] progress = (Integer[]) objs;
        Dialog dialog = activity.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            activity.progressDialog.setProgress(progress[0]);
        }
    }

    TemporaryPasswordLoginTask(DeviceSettingsActivity activity, ConnectivityManager manager, String password) {
        this.activity = activity;
        connectivityManager = manager;
        this.password = password;
    }
}
