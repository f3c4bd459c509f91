/*
 * Sends the stored Message to its target when the dialog is cancelled.
 */
package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.os.Message;

final class CancelMessageListener implements DialogInterface.OnCancelListener {
	final Message message;

	CancelMessageListener(Message message) {
		this.message = message;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		message.sendToTarget();
	}
}
