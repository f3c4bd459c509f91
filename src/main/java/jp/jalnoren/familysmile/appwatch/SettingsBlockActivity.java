/*
 * Block screen for device-admin settings that asks either for a temporary password or for an
 * administrator ID and password. The choice depends on whether AccountStore holds an admin ID.
 * Button clicks start LoginTask or PasswordCheckTask for the matching layout. On save, any open
 * progress or alert dialog is closed and recorded in the bundle; on restore, the recorded dialogs
 * are shown again with the saved message. Pressing back or leaving via the home key closes the
 * activity.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.R;

public class SettingsBlockActivity extends AppWatchBlockActivity implements View.OnClickListener {
    ConnectivityManager connectivityManager;
    ProgressDialog loginProgressDialog = null;
    private AlertDialog alertDialog = null;
    /**
     * Kept so the alert text can be written in onSaveInstanceState and shown again after restore.
     */
    private String alertMessage;

    final void showAlert(String message) {
        // Exceptions from building or showing the dialog are swallowed; alertMessage is updated
        // only after show succeeds.
        try {
            alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new ExitOnClickListener(this, 1))
                .show();
            alertMessage = message;
        } catch (Exception e) {
            ;
        }
    }

    @Override
    protected final void setupBlockView() {
        int layout;

        // An empty admin ID selects the temporary-password layout; a stored ID selects the
        // registered-admin layout.
        if (AccountStore.getInstance().getAdminId().length() == 0) {
            layout = R.layout.block_deviceadmin_temp;
        }
        else {
            layout = R.layout.block_deviceadmin_regd;
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(layout);

        Button button;
        // The button id must belong to the layout chosen above, so both branches test the same
        // condition.
        if (AccountStore.getInstance().getAdminId().length() == 0) {
            button = findViewById(R.id.button_checkpassword);
        }
        else {
            button = findViewById(R.id.button_check_admin_password);
        }

        button.setOnClickListener(this);
    }

    @Override
    public final void onBackPressed() {
        // Back restarts AppFilteringService before closing the block screen.
        Intent intent = new Intent(this, AppFilteringService.class);
        intent.setFlags(16);
        startService(intent);
        finish();
    }

    @Override
    public void onClick(View view) { switch (view.getId()) {
        case R.id.button_check_admin_password: {
            EditText field = findViewById(R.id.admin_id);
            EditText field_pass = findViewById(R.id.admin_password);
            String device_code = AccountStore.getInstance().getAccountId();
            String admin_code = field.getText().toString();
            String pwd = field_pass.getText().toString();

            new LoginTask(this, admin_code, pwd, device_code).execute(new Void[0]);
            break;
        }
        case R.id.button_checkpassword: {
            EditText field_pass = findViewById(R.id.password_temporary);
            String pwd = field_pass.getText().toString();

            new PasswordCheckTask(this, pwd).execute(new Void[0]);
            break;
        }
    } }

    @Override
    public final void onUserLeaveHint() {
        // Leaving the screen cancels and dismisses both dialogs, clears the fields and finishes,
        // so neither dialog outlives the activity.
        if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
            loginProgressDialog.cancel();
            loginProgressDialog.dismiss();
        }

        loginProgressDialog = null;

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
            alertDialog.dismiss();
        }

        alertDialog = null;
        finish();
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    @Override
    protected final void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Each flag is set back to false after reading, so a later read of this bundle finds it
        // cleared.
        boolean flag = bundle.getBoolean("device_admin_resume_progress", false);
        bundle.putBoolean("device_admin_resume_progress", false);
        if (flag) {
            loginProgressDialog = ProgressDialog.show(
                this,
                getApplicationContext().getString(R.string.app_name),
                getApplicationContext().getString(R.string.msg_authenticating),
                false, false
            );
        }

        flag = bundle.getBoolean("device_admin_resume_alert", false);
        bundle.putBoolean("device_admin_resume_alert", false);
        // The message is read before showAlert, because showAlert stores it again only when the
        // dialog shows successfully.
        alertMessage = bundle.getString("device_admin_alert_message");
        bundle.putString("device_admin_alert_message", "");
        if (flag) {
            showAlert(alertMessage);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();

        // Every resume clears the accessibility service's restart-pending state.
        FSAccessibilityService.clearRestartPending();
    }

    @Override
    protected final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        boolean flag = false;

        // A showing dialog is closed and saved as true, otherwise false is saved, so restore
        // brings back only what was visible.
        if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
            loginProgressDialog.cancel();
            loginProgressDialog.dismiss();
            flag = true;
        }

        bundle.putBoolean("device_admin_resume_progress", flag);
        loginProgressDialog = null;

        flag = false;
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
            alertDialog.dismiss();
            flag = true;
        }

        bundle.putBoolean("device_admin_resume_alert", flag);
        // The message is saved even with no alert showing; restore uses it only when the alert
        // flag is true.
        bundle.putString("device_admin_alert_message", alertMessage);
        alertDialog = null;
    }
}
