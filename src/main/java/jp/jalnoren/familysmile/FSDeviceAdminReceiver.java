/*
 * Device-admin receiver whose enable and disable callbacks do nothing.
 */
package jp.jalnoren.familysmile;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class FSDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
	public final void onDisabled(Context context, Intent intent) {
    }

    @Override
	public final void onEnabled(Context context, Intent intent) {
    }

}
