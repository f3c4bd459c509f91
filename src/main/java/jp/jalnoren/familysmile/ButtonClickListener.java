package jp.jalnoren.familysmile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;

import support.DeviceUtils;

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
		case 1:
	{
		MainActivity mthis = (MainActivity)observerCallback;
		boolean subscribe =  AutoSettings.getInstance().isUnsubscribed();
		if (subscribe) {
		    //未契約の場合は終了
		    mthis.finish();
		} else {
		    if (((FamilySmile)mthis.getApplication()).isRestricted() &&
		            !DeviceUtils.isParentAppInstalled(mthis)) {
		        mthis.showRestrictedNotice();
		    } else if (! mthis.applyWhitelist()) {
		        //ホワイトリストの設定に失敗
		        mthis.showWhitelistError();
		    } else {
		        if (DeviceUtils.isActionBarVisible(mthis.getApplicationContext()) ) {
		            mthis.actionBar.show();
		        }
		        int count = mthis.getWebViewStack().size();
		        if ( count < 1  ) {
		            mthis.setupViews();
		            mthis.showMainView();
		            mthis.selectTab(0);
		        }
		        if ( mthis.getWebViewStack().current().getUrl() == null ) {
		            // webviewが空の場合は再度生成する。
				    MainActivity.showWebView(mthis, AppSettings.getInstance().getStartPage(), true);
		        }

                if (DeviceUtils.isPasswordSet(mthis.getApplicationContext(), mthis.getPackageName())) {
		            mthis.showLockScreen();
		        } else if (DeviceUtils.isReminderDue(mthis.getApplicationContext())) {
                    mthis.showReminder();
                } else if (! DeviceUtils.isSecure(mthis.getApplicationContext())) {
                    mthis.showSecurityWarning();
                }
            }
        }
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
			activity.loadPage(null, false);
			activity.setExiting(true);
			//終了
			mthis.activity.finish();
			return;
    }
		default:
    {
			ExitHandler mthis = (ExitHandler)observerCallback;
			mthis.activity.moveTaskToBack(true);
			mthis.activity.finish();
			return;
    }
		}
	}

	final int kind;
	final Object callback;
}
