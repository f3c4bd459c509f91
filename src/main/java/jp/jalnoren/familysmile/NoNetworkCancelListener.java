package jp.jalnoren.familysmile;

import android.content.DialogInterface;

/**
 * ネットワーク未接続ダイアログのキャンセル時処理
 */
final class NoNetworkCancelListener implements DialogInterface.OnCancelListener
{
	final MainActivity activity;

	NoNetworkCancelListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		MainActivity.clearNoNetworkDialog(activity);
	}
}
