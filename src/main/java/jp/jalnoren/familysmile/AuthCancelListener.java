/*
 * Handles dismissal of the HTTP authentication dialog. Either a cancel or a click on the button
 * this listener is bound to cancels the pending WebView auth request, then clears the handler,
 * host, realm and dialog that MainActivity holds.
 */
package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

/**
 * ダイアログキャンセル時処理
 *
 */
final class AuthCancelListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener
{
	final MainActivity activity;
	final HttpAuthHandler authHandler;

	AuthCancelListener(MainActivity activity, HttpAuthHandler ahh)
	{
		this.activity = activity;
		authHandler = ahh;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		authHandler.cancel();
		MainActivity activity = this.activity;

		// These are cleared after cancel() so the activity keeps no handler for a request that has
		// already been answered.
		MainActivity.clearHttpAuthHandler(activity);
		MainActivity.clearHttpAuthHost(activity);
		MainActivity.clearHttpAuthRealm(activity);
		MainActivity.clearHttpAuthDialog(activity);
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		onCancel(dialog);
	}
}
