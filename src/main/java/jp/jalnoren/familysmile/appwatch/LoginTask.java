/*
 * Checks an admin login id and password with a remote service off the UI thread and reports the
 * result on the settings block screen. onPreExecute shows a non-cancelable progress dialog only
 * when both fields are non-empty and a network is active. doInBackground repeats those checks and
 * turns failures into local responses with the judge "network_down" or "login_failure"; otherwise
 * it sends a ConnectionRequest. onPostExecute closes the dialog, then either restarts monitoring
 * and finishes the screen, or maps the judge to an error message. The dialog is shared through the
 * activity's loginProgressDialog field.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.ProgressDialog;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import app.filter.ConnectionRequest;
import app.filter.FilterResponse;
import app.filter.ServiceRequest;
import jp.jalnoren.familysmile.FamilySmile;
import jp.jalnoren.familysmile.R;
import jp.jalnoren.familysmile.UrlStore;
import support.DeviceUtils;

final class LoginTask extends AsyncTask<Void, Integer, FilterResponse>
{
    final SettingsBlockActivity activity;
    final String loginId;
    final String password;

    /**
     * Sent to the service as termId.
     */
    final String deviceCode;

    LoginTask(SettingsBlockActivity activity, String loginId, String password, String deviceCode)
    {
        this.activity = activity;
        this.loginId = loginId;
        this.password = password;
        this.deviceCode = deviceCode;
    }

    @Override
    protected final void onPreExecute()
    {
        SettingsBlockActivity settingsActivity = activity;

        // A null result means no active network, so no dialog is shown.
        NetworkInfo networkInfo = settingsActivity.connectivityManager.getActiveNetworkInfo();

        if (!"".equals(loginId)) {
            if (!"".equals(password)) {
                if (networkInfo != null) {
                    // The two false arguments make the dialog determinate and non-cancelable.
                    settingsActivity.loginProgressDialog =
                            ProgressDialog.show(settingsActivity,
                                    settingsActivity.
                                            getString(R.string.app_name),
                                    settingsActivity
                                            .getString(R.string.msg_authenticating), false,
                                    false);
                    // A maximum of 1 means progress can only read 0 or 1.
                    settingsActivity.loginProgressDialog.setMax(1);
                }
            }
        }
    }

    @Override
    protected final FilterResponse doInBackground(Void ... notused)
    {
        SettingsBlockActivity settingsActivity = activity;
        FamilySmile application =  (FamilySmile)settingsActivity.getApplication();
        FilterResponse filterResponse;

        // The network is read again on the worker thread. A local "network_down" judge makes
        // onPostExecute show the network error message.
        NetworkInfo networkInfo = settingsActivity.connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            filterResponse = new FilterResponse();
            filterResponse.ok = false;
            filterResponse.judge = "network_down";
        } else {
            // Only empty strings count as missing here; a null id or password still goes to the
            // server.
            if ("".equals(loginId) || "".equals(password)) {
                filterResponse = new FilterResponse();
                filterResponse.ok = false;
                filterResponse.judge = "login_failure";
            } else {
                ConnectionRequest filterRequest = new ConnectionRequest();
                filterRequest.mail = loginId;
                filterRequest.password = password;
                filterRequest.carrier = "1";
                filterRequest.termId = deviceCode;

                application.getClass();

                // The endpoint comes from UrlStore.
                ServiceRequest service2Request = new ServiceRequest(UrlStore.getInstance().getUrl(4), 1);

                filterResponse = (FilterResponse) service2Request.execute(filterRequest);
            }
        }

        return filterResponse;
    }

    @Override
    protected final void onPostExecute(FilterResponse result)
    {
        SettingsBlockActivity settingsActivity = activity;

        // Checking isShowing covers runs where onPreExecute showed no dialog.
        if (settingsActivity.loginProgressDialog != null &&
                settingsActivity.loginProgressDialog.isShowing()) {
            settingsActivity.loginProgressDialog.dismiss();
        }

        String message;

        if (result.ok) {
            // On success, monitoring resumes through the foreground filtering service when
            // DeviceUtils reports real task permission, and through the accessibility check task
            // otherwise.
            if (DeviceUtils.hasRealTasksPermission(settingsActivity.getApplicationContext())) {
                AppFilteringService.requestForegroundStart();
            } else {
                FSAccessibilityService.startCheckTask();
            }
            settingsActivity.finish();
        } else {
            // "login_failure" and "invalid_parameter" both show the admin id error. A null or
            // unknown judge falls back to the generic server error.
            if (result.judge != null) {
                if (result.judge.equals("login_failure") ||
                        (result.judge.equals("invalid_parameter"))) {
                    message = settingsActivity.getString(R.string.block_adminid_error);
                } else if (result.judge.equals("maintenance")) {
                    message = settingsActivity.getString(R.string.admin_login_error_maintenance);
                } else if (result.judge.equals("network_down")) {
                    message = settingsActivity.getString(R.string.admin_login_error_network);
                } else {
                    message = settingsActivity.getString(R.string.admin_login_error_server);
                }
            } else {
                message = settingsActivity.getString(R.string.admin_login_error_server);
            }
            settingsActivity.showAlert(message);
        }
    }

    /**
     * With a maximum of 1, the value passed moves the dialog between empty and full. Nothing
     * changes if no dialog is showing.
     */
    @Override
    protected final void onProgressUpdate(Integer ... progress)
    {
        SettingsBlockActivity settingsActivity = activity;

        if (settingsActivity.loginProgressDialog != null &&
                settingsActivity.loginProgressDialog.isShowing()) {
            settingsActivity.loginProgressDialog.setProgress(progress[0]);
        }
    }
}
