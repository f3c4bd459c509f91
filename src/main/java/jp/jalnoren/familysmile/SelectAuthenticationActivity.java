/*
 * Lets the user choose how to authenticate: by phone number through the telephone button, or
 * through the alternative link text. When the phone permission is already granted, the device's
 * own line number is prefilled into the phone field. Each time the screen resumes, it marks auth
 * selection as needed in FamilySmile and sets UrlStore to mode 0. Back moves the task to the
 * background instead of closing the screen.
 */
package jp.jalnoren.familysmile;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import support.DeviceUtils;

public class SelectAuthenticationActivity extends Activity {
    Dialog errorDialog;

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_select_authentication);

        FamilySmile familysmile = (FamilySmile)(getApplication());
        // On isApi33OrLater devices, the notification-request flag in SHARED_PREFS_PERMISSION is
        // cleared each time this activity is created.
        if (DeviceUtils.isApi33OrLater()) {
            SharedPreferences prefs = DeviceUtils.getNamedPrefs(
                    familysmile.getApplicationContext(),
                    "SHARED_PREFS_PERMISSION");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("requestNotificationsFlag", false);
            editor.commit();
        }

        Button button_tel_auth = findViewById(R.id.button_tel_auth_exec);
        OnClickListener exec_tel_auth = new ActionClickListener(this, 3);
        button_tel_auth.setOnClickListener(exec_tel_auth);

        String[] perms = null;
        // Reading the line number needs READ_PHONE_NUMBERS where isApi30OrLater holds and
        // READ_PHONE_STATE otherwise. getMissingPermissions keeps only those not yet granted.
        if (DeviceUtils.isApi30OrLater())
            perms = new String[]{permission.READ_PHONE_NUMBERS};
        else
            perms = new String[]{permission.READ_PHONE_STATE};

        perms = DeviceUtils.getMissingPermissions(this, perms);
        if (perms.length == 0) {
            String phone_number = null;
            // Any Throwable, such as a SecurityException from the telephony call, leaves
            // phone_number null and the field empty.
            try {
                FamilySmile app = (FamilySmile)getApplicationContext();
                TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
                phone_number = tm.getLine1Number();
            } catch (Throwable ignored) {
            }
            if (phone_number != null && !phone_number.equals("")) {
                // Only numbers without a leading + are prefilled; an international-format number
                // is left for the user to type.
                if (!phone_number.startsWith("+")) {
                    EditText edit = findViewById(R.id.auth_tel_edit_phone_number);
                    edit.setText(phone_number);
                }
            }
        }
        TextView text_auid_auth = findViewById(R.id.text_auid_auth);
        OnClickListener exec_auid_auth = new ResultClickListener(this, 2);
        text_auid_auth.setOnClickListener(exec_auid_auth);
    }

    @Override
    protected final void onDestroy() {
        // Dismissed here so the dialog's window does not outlive the activity.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        FamilySmile familySmile = (FamilySmile)getApplicationContext();
        familySmile.setAuthSelectionNeeded(true);
        UrlStore.getInstance().setMode(0);
    }

    @Override
    public final void onBackPressed() {
        // The activity is kept alive in the background rather than finished.
        moveTaskToBack(true);
    }
}
