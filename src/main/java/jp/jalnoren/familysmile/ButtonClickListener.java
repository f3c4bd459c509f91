/*
 * Dialog button handler whose action is picked by the kind code given at construction, with
 * callback holding the object that action works on. Kind 0 finishes a privacy-policy activity with
 * result code 99. Kind 2 dispatches a Message to its target. Kind 3 returns the main activity to
 * its start page, marks it exiting and finishes it. Any other kind moves a settings-sync task's
 * activity to the back and finishes it.
 */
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
		// callback must have the type the kind expects, or the cast throws ClassCastException.
		switch ( kind ) {
		case 0:
	{
		PrivacyPolicyWebViewClient client = (PrivacyPolicyWebViewClient)observerCallback;
		Intent result = new Intent();
		client.activity.setResult(99, result);
		client.activity.finish();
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
			SubscribeAuthTask task = (SubscribeAuthTask)observerCallback;
			MainActivity activity = task.activity;
			activity.openStartPage(null, false);
			activity.setExiting(true);
			//終了
			task.activity.finish();
			return;
    }
		default:
    {
			SettingsSyncTask task = (SettingsSyncTask)observerCallback;
			task.activity.moveTaskToBack(true);
			task.activity.finish();
			return;
    }
		}
	}

	final int kind;
	final Object callback;
}
