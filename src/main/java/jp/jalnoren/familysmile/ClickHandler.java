/*
 * Handles an alert-dialog button press according to mode and casts target to the type that mode
 * expects, so a mismatched target throws ClassCastException. Mode 0 lets an SslErrorHandler
 * proceed, mode 1 clears MainActivity's no-network dialog, and every other mode clears the
 * unfinished registration and moves the owning task to the back. The index of the pressed button
 * is ignored.
 */
package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

final class ClickHandler implements DialogInterface.OnClickListener {

	final Object target;
	public final int mode;

	public ClickHandler(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i) {
		switch (mode) {
			case 0:
				((SslErrorHandler) target).proceed();
				break;
			case 1:
				MainActivity.clearNoNetworkDialog(((MainActivity) target));
				break;
			case 2:
				MainActivity.clearUnfinishedRegistration((((SubscribeAuthTask) target).activity));
				((SubscribeAuthTask) target).activity.moveTaskToBack(true);
				break;
			default:
				MainActivity.clearUnfinishedRegistration((((SubscribeAuthTask) target).activity));
				((SubscribeAuthTask) target).activity.moveTaskToBack(true);
		}
	}
}
