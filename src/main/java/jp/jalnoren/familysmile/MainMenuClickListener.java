package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;

import support.DeviceUtils;

/**
 * The type of target depends on the action: MainActivity for 0, Message for 1,
 * SetHomepagePreference otherwise. A mismatch throws ClassCastException.
 */
final class MainMenuClickListener implements DialogInterface.OnClickListener {
    public MainMenuClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    public final int action;
    final Object target;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                if (!AccountStore.getInstance().isAuthRequired()) {
                    MainActivity mainActivity = (MainActivity) this.target;
                    if (!mainActivity.isDeviceAdminActive()) {
                        // Without device admin, only the request is made. The homepage is not
                        // loaded.
                        mainActivity.requestDeviceAdmin();
                        return;
                    }

                    if (DeviceUtils.isLargeScreen(mainActivity.getApplicationContext())) {
                        mainActivity.actionBar.show();
                    }

                    MainActivity.loadUrlWithReferer(mainActivity, AppSettings.getInstance().getHomepage(), true);
                    // At most one guide is shown, checked in this order: accessibility, data
                    // saver, alarms.
                    if (DeviceUtils.isAccessibilityServiceDisabled(mainActivity.getApplicationContext(), mainActivity.getPackageName())) {
                        mainActivity.showAccessibilityGuide();
                    } else if (DeviceUtils.isDataSaverActive(mainActivity.getApplicationContext())) {
                        mainActivity.showDataSaverGuide();
                    } else if (!DeviceUtils.canScheduleAlarms(mainActivity.getApplicationContext())) {
                        mainActivity.showAlarmGuide();
                    }
                } else {
                    MainActivity mainActivity2 = (MainActivity) this.target;
                    if (DeviceUtils.isLargeScreen(mainActivity2.getApplicationContext())) {
                        mainActivity2.actionBar.hide();
                    }

                    // The action bar is hidden first on large screens. The result comes back under
                    // request code 8.
                    mainActivity2.startActivityForResult(new Intent(mainActivity2, SelectAuthenticationActivity.class), 8);
                }
                return;
            case 1:
                ((Message) this.target).sendToTarget();
                return;
            default:
                SetHomepagePreference.discardHomepage((SetHomepagePreference) this.target);
                return;
        }
    }
}
