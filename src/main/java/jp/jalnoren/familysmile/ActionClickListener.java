package jp.jalnoren.familysmile;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

/**
 * One listener class for several buttons. The action picks the branch, and each branch casts the
 * activity to the type it needs, so the action must match the activity passed in.
 */
final class ActionClickListener implements View.OnClickListener {
    public ActionClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public final int action;
    final Activity activity;

    @Override
    public final void onClick(View view) {
        // 0 closes the selected tab, 1 steps back in history, 2 starts a subscription, and any
        // other value checks the entered phone number.
        switch (this.action) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.activity;
                MainActivity.closeTab(mainActivity, mainActivity.tabBar.getSelectedTab());
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.activity;
                WebView webView = mainActivity2.tabManager.getActiveWebView();
                if (webView != null) {
                    int offset = MainActivity.countBackHistory(webView);
                    // Only a negative offset is followed. An offset of zero or more leaves the
                    // page as it is.
                    if (offset < 0) {
                        mainActivity2.navigateHistory(webView, offset);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                ((MainActivity) this.activity).startSubscription(AccountStore.getInstance().getAccountId(), "regist_start", false, false);
                return;
            default:
                String phoneNumber = ((EditText) this.activity.findViewById(R.id.auth_tel_edit_phone_number)).getText().toString();
                // Only an 11-digit number is accepted
                if (phoneNumber.length() == 11 && phoneNumber.matches("^[0-9]+$")) {
                    // The mode is set before the task starts, so the task runs with mode 1.
                    UrlStore.getInstance().setMode(1);
                    new AuthenticationTask((SelectAuthenticationActivity) this.activity, phoneNumber).execute(new Void[0]);
                    return;
                }
                SelectAuthenticationActivity selectAuthenticationActivity = (SelectAuthenticationActivity) this.activity;
                // On invalid input nothing is sent. The dialog is kept in errorDialog.
                selectAuthenticationActivity.errorDialog = new AlertDialog.Builder(selectAuthenticationActivity).setCancelable(true).setTitle(R.string.auth_err_title_auth).setMessage(R.string.auth_login_err_msg_invalid).setPositiveButton(android.R.string.ok, null).show();
                return;
        }
    }
}
