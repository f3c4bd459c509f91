/*
 * Handles the buttons of a consent screen. Action 0 just finishes the activity. Any other action
 * records consent in the "SHARED_PREFS_PERMISSION" preferences, then finishes with RESULT_OK.
 */
package jp.jalnoren.familysmile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import support.DeviceUtils;

final class PermissionClickListener implements android.view.View.OnClickListener {

    public final int action;
    final Activity activity;

    public PermissionClickListener(final Activity activity, final int action) {
        this.action   = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.action) {
            case 0:
                this.activity.finish();
                break;
            default:
                // Any non-zero action requires the activity to be an AppPrivacyPolicyActivity, or
                // this cast throws ClassCastException.
                final AppPrivacyPolicyActivity app_privacy_policy_activity = (AppPrivacyPolicyActivity) this.activity;
                final SharedPreferences permissionSave = DeviceUtils.getNamedPrefs(((FamilySmile) app_privacy_policy_activity.getApplication()).getApplicationContext(), "SHARED_PREFS_PERMISSION");
                SharedPreferences.Editor editor = permissionSave.edit();
                editor.putBoolean("permFlg", true);
                // commit writes synchronously, so the flag is stored before the activity finishes.
                editor.commit();
                final FamilySmile application = (FamilySmile) app_privacy_policy_activity.getApplication();
                // On API 33 and later a second flag is written to the same preferences file
                // through its own editor.
                if (DeviceUtils.isApi33OrLater()) {
                    SharedPreferences.Editor notificationEditor = DeviceUtils.getNamedPrefs(application.getApplicationContext(), "SHARED_PREFS_PERMISSION").edit();
                    notificationEditor.putBoolean("requestNotificationsFlag", true);
                    notificationEditor.commit();
                }
                app_privacy_policy_activity.setResult(Activity.RESULT_OK, new Intent());
                app_privacy_policy_activity.finish();
                break;
        }
    }

}
