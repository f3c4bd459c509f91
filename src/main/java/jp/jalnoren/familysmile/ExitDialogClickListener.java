/*
 * Handles dialog clicks by kind: 0 moves the SubscribeAuthTask's activity to the back, 1 first
 * clears the unfinished registration, and any other kind copies the formatted serial number to the
 * clipboard and shows a toast.
 */
package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.widget.Toast;

import support.DeviceUtils;

/**
 * 
 * ダイアログ用 OnClickListener
 *
 */
final class ExitDialogClickListener implements DialogInterface.OnClickListener {
	final Object target;
	private final int kind;
	
	public ExitDialogClickListener(int kind, Object object) {
		this.kind = kind;
		this.target = object;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch(kind){
		case 0: {
			// target must be the type this kind expects, or the cast throws ClassCastException.
			final SubscribeAuthTask task = (SubscribeAuthTask) target;
			task.activity.moveTaskToBack(true);

			break;
		}
		case 1:{
			SubscribeAuthTask task = (SubscribeAuthTask) target;
			// Runs before the activity is moved to the back.
			MainActivity.clearUnfinishedRegistration(task.activity);
			task.activity.moveTaskToBack(true);
			break;
		}
		default:{
			CopyItemLongClickListener listener = (CopyItemLongClickListener)target;
			DeviceUtils.copyToClipboard(listener.settingsActivity.getApplicationContext(), listener.settingsActivity.formatSerialNumber());
			Toast.makeText(listener.settingsActivity.getApplicationContext(), listener.settingsActivity.getString(R.string.settings_msg_copy), Toast.LENGTH_SHORT).show();
			break;
		}
		}
	}
}
