package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

/**
 * ダイアログキャンセル時処理
 *
 */
final class AuthCancelListener implements DialogInterface.OnCancelListener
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

		activity.releaseAuth();
		activity.removeLoadingDialog();
		activity.removeAuthDialog();
		activity.clearPendingAuth();
	}
}
