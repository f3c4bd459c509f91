/*
 * Checks a password for the stored account with a remote service off the UI thread, then either
 * resumes monitoring and closes the settings block screen or shows an error. The progress dialog
 * is shown only for a non-empty password with an active network and lives in the activity's
 * loginProgressDialog field. doInBackground turns a missing network or empty password into a local
 * failure reason, and otherwise sends the account id and password. onPostExecute maps the reason
 * string to a message.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.ProgressDialog;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import app.filter.AccountParams;
import app.filter.InfoRequest;
import app.filter.InfoResult;
import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.FamilySmile;
import jp.jalnoren.familysmile.R;
import jp.jalnoren.familysmile.UrlStore;
import support.DeviceUtils;

final class PasswordCheckTask extends AsyncTask<Void, Integer, InfoResult>
{
    final SettingsBlockActivity activity;
    final String password;

    PasswordCheckTask(SettingsBlockActivity activity, String password)
    {
        this.activity = activity;
        this.password = password;
    }

    @Override
    protected final void onPreExecute()
    {
        SettingsBlockActivity settingsActivity = activity;

        NetworkInfo networkInfo = settingsActivity.connectivityManager.getActiveNetworkInfo();
        // Only the password is checked here; the account id comes from AccountStore later.
        if (!"".equals(password)) {
            if (networkInfo != null) {
                settingsActivity.loginProgressDialog =
                        ProgressDialog.show(settingsActivity,
                                settingsActivity.
                                        getApplicationContext().
                                        getString(R.string.app_name),
                                settingsActivity.
                                        getApplicationContext().
                                        getString(R.string.msg_authenticating), false,
                                        false);
            }
        }
    }

    @Override
    protected final InfoResult doInBackground(Void ... params)
    {
        SettingsBlockActivity settingsActivity = activity;

        FamilySmile application = (FamilySmile)settingsActivity.getApplication();
        InfoResult infoResult;

        NetworkInfo networkInfo = settingsActivity.connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            infoResult = new InfoResult();
            infoResult.ok = false;
            // The network is read again on the worker thread; this reason makes onPostExecute show
            // the network error message.
            infoResult.reason = "network_down";
        } else if ("".equals(password)) {
            infoResult = new InfoResult();
            infoResult.ok = false;
            // This exact spelling is what onPostExecute compares against, so both must change
            // together.
            infoResult.reason = "pasword_not_match";
        } else {
            AccountParams requestAccount = new AccountParams();
            AccountStore accountStore = AccountStore.getInstance();

            requestAccount.password = password;
            // The account id from AccountStore is sent as termId.
            requestAccount.termId = accountStore.getAccountId();

            application.getClass();

            UrlStore urlStore = UrlStore.getInstance();
            // The endpoint comes from UrlStore.
            String url = urlStore.getUrl(5);
            InfoRequest infoRequest = new InfoRequest(url);

            infoResult = (InfoResult) infoRequest.send(requestAccount);
        }

        return infoResult;
    }

    @Override
    protected final void onPostExecute(InfoResult result)
    {
        SettingsBlockActivity settingsActivity = activity;

        // Unlike LoginTask, the field is cleared after dismissal, but only when the dialog was
        // showing.
        if (settingsActivity.loginProgressDialog != null) {
            if (settingsActivity.loginProgressDialog.isShowing()) {
                settingsActivity.loginProgressDialog.dismiss();
                settingsActivity.loginProgressDialog = null;
            }
        }
        String message;

        if (result.ok) {
            if (DeviceUtils.hasRealTasksPermission(settingsActivity.getApplicationContext())) {
                AppFilteringService.requestForegroundStart();
            } else {
                FSAccessibilityService.startCheckTask();
            }
            settingsActivity.finish();
        } else {
            // An empty password shows the temporary block error rather than a login error. A null
            // or unknown reason falls back to the generic server error.
            if (result.reason != null) {
                if (result.reason.equals("network_down")) {
                    message = settingsActivity.getString(R.string.admin_login_error_network);
                } else if (result.reason.equals("pasword_not_match")) {
                    message = settingsActivity.getString(R.string.block_temporary_error);
                } else if (result.reason.equals("maintenance")) {
                    message = settingsActivity.getString(R.string.admin_login_error_maintenance);
                } else {
                    message = settingsActivity.getString(R.string.admin_login_error_server);
                }
            } else {
                message = settingsActivity.getString(R.string.admin_login_error_server);
            }
            settingsActivity.showAlert(message);
        }
    }
}
