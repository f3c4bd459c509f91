/*
 * Logs in with an administrator ID and password on a background thread and reports the result on
 * the DeviceSettingsActivity that started it. onPreExecute shows a progress dialog only when both
 * fields are non-empty and a network is present. doInBackground either builds a local failure
 * response with a judge code or sends a ConnectionRequest to the URL in UrlStore slot 4.
 * onPostExecute dismisses the dialog, then either restarts monitoring and closes the activity or
 * maps the judge code to an error message. The activity's progressDialog field is the state shared
 * between these steps.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import app.filter.ConnectionRequest;
import app.filter.FilterResponse;
import app.filter.ServiceRequest;
import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.R;
import jp.jalnoren.familysmile.UrlStore;
import support.DeviceUtils;

final class AdminIdLoginTask extends AsyncTask {
    final DeviceSettingsActivity activity;

    final ConnectivityManager connectivityManager;

    final String adminId;

    final String password;

    @Override
    protected final Object doInBackground(Object[] objs) {
        String err;
        FilterResponse fresponse;

        // No active network: fail locally with "network_down" so onPostExecute shows the network
        // error without any server call.
        if (connectivityManager.getActiveNetworkInfo() == null) {
            fresponse = new FilterResponse();
            fresponse.ok = false;
            err = "network_down";
        } else {
            String id = adminId;
            String password = this.password;
            // Empty ID or password fails locally as "login_failure", which onPostExecute maps to
            // the same message as "invalid_parameter".
            if ("".equals(id) || "".equals(password)) {
                fresponse = new FilterResponse();
                fresponse.ok = false;
                err = "login_failure";
            } else {
                ConnectionRequest filterrequest = new ConnectionRequest();
                filterrequest.mail = id;
                filterrequest.password = password;
                filterrequest.carrier = "1";
                filterrequest.termId = AccountStore.getInstance().getAccountId();

                UrlStore store = UrlStore.getInstance();

                ServiceRequest servicereq =
                    new ServiceRequest(store.getUrl(4), 1);
                // The server's response is returned as is, with its own judge field; only the two
                // local failures reach the assignment below.
                return (FilterResponse)servicereq.execute(filterrequest);
            }
        }

        fresponse.judge = err;
        return fresponse;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        FilterResponse fresponse = (FilterResponse) obj;

        {
            String message;
            Dialog dialog = activity.progressDialog;
            // The dialog may be absent because onPreExecute skips it for empty input or no
            // network, so it is checked before dismissing.
            if (dialog != null && dialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            if (fresponse.ok) {
                // On success monitoring restarts by one of two paths: the filtering service in the
                // foreground when real task access is permitted, otherwise the accessibility
                // service's check task.
                if (DeviceUtils.hasRealTasksPermission(
                    activity.getApplicationContext())) {
                    AppFilteringService.requestForegroundStart();
                } else {
                    FSAccessibilityService.startCheckTask();
                }
                activity.finish();
            } else {
                // Fallback for a null or unrecognised judge, e.g. a server code not listed below
                // keeps the generic server error.
                message = activity.getString(R.string.admin_login_error_server);
                String judge = fresponse.judge;

                if (judge != null) {
                    // Example: judge "invalid_parameter" from the server and the local empty-field
                    // "login_failure" both show block_adminid_error.
                    if (judge.equals("login_failure") || judge.equals("invalid_parameter")) {
                        message = activity.getString(R.string.block_adminid_error);
                    }
                    else if (judge.equals("maintenance")) {
                        message = activity.getString(R.string.admin_login_error_maintenance);
                    }
                    else if (judge.equals("network_down")) {
                        message = activity.getString(R.string.admin_login_error_network);
                    }
                }

                DeviceSettingsActivity.showErrorMessage(activity, message);
            }
        }
    }

    @Override
    protected final void onPreExecute() {
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        if (
            !"".equals(adminId) &&
            !"".equals(password) &&
            networkinfo != null
        ) {
            activity.progressDialog = ProgressDialog.show(
                activity,
                null,
                activity.getString(R.string.msg_authenticating),
                false, false
            );
            // Max of 1 fits the single request; onProgressUpdate sets progress against it.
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

    AdminIdLoginTask(DeviceSettingsActivity activity, ConnectivityManager manager, String adminId, String password) {
        this.activity = activity;
        connectivityManager = manager;
        this.adminId = adminId;
        this.password = password;
    }
}
