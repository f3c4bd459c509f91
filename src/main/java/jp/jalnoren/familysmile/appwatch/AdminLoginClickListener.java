/*
 * Handles the login dialog's confirm button by hiding the soft keyboard, then picking one of two
 * login tasks according to whether adminIdField is visible. A visible adminIdField means
 * temporary-password login using that field's text. Otherwise the other two fields feed an
 * administrator-ID login. Either task runs asynchronously and reports back to the same activity.
 */
package jp.jalnoren.familysmile.appwatch;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class AdminLoginClickListener implements DialogInterface.OnClickListener {
    final DeviceSettingsActivity activity;

    final EditText adminIdField;

    final EditText passwordField;

    final EditText adminPasswordField;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        InputMethodManager imm =
            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The focused view is taken from the activity's loginDialog, where the inputs live; with
        // no focused view the keyboard is left as is.
        View focus = activity.loginDialog.getCurrentFocus();

        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Visibility of adminIdField selects the mode, and its text is sent as the temporary
        // password, not as an ID.
        if (adminIdField.getVisibility() == View.VISIBLE) {
            /* 一時パスワードでのログイン */
            String tmp_password = adminIdField.getText().toString();
            ConnectivityManager con_manager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            new TemporaryPasswordLoginTask(activity, con_manager, tmp_password).execute(new Void[0]);
        }
        else {
            /* 管理者IDでのログイン */
            String id = passwordField.getText().toString();
            String password = adminPasswordField.getText().toString();
            ConnectivityManager con_manager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            new AdminIdLoginTask(activity, con_manager, id, password).execute(new Void[0]);
        }
    }

    AdminLoginClickListener(DeviceSettingsActivity activity, EditText adminIdField, EditText passwordField, EditText adminPasswordField) {
        this.activity = activity;
        this.adminIdField = adminIdField;
        this.passwordField = passwordField;
        this.adminPasswordField = adminPasswordField;
    }
}
