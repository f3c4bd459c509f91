package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;

final class ButtonClickListener implements DialogInterface.OnClickListener
{
	public ButtonClickListener(int kind, Object observerCallback)
	{
		this.kind = kind;
		this.callback = observerCallback;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		Object observerCallback = callback;
		switch ( kind ) {
		case 0:
	{
		PrivacyPolicyWebViewClient mthis = (PrivacyPolicyWebViewClient)observerCallback;
		Intent result = new Intent();
		mthis.activity.setResult(99, result);
		mthis.activity.finish();
		return;
	}
		case 2:
    {
			Message req = (Message)observerCallback;
			req.sendToTarget();
			return;
    }
		case 3:
    {
			SubscribeAuthTask mthis = (SubscribeAuthTask)observerCallback;
			MainActivity activity = mthis.activity;
			activity.openStartPage(null, false);
			activity.setExiting(true);
			//終了
			mthis.activity.finish();
			return;
    }
		default:
    {
			SettingsSyncTask mthis = (SettingsSyncTask)observerCallback;
			mthis.activity.moveTaskToBack(true);
			mthis.activity.finish();
			return;
    }
		}
	}

	final int kind;
	final Object callback;
}
