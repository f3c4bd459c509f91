/*
 * Runs one of two background jobs chosen by mode. Mode 0 records a visited URL on the FamilySmile
 * application. Any other mode treats target as a TokenCallback and sends a new registration ID.
 */
package jp.jalnoren.familysmile;

import android.content.SharedPreferences;

import support.DeviceUtils;

/**
 * 別スレッドで実行する処理。modeによって処理を切り替える。
 *
 */
final class DispatchRunnable implements Runnable
{
	/**
	 * 処理の種類。
	 */
	public final int mode;

	final Object target;
	final String value;

	public DispatchRunnable(Object target, String value, int mode)
	{
		super();
		this.mode = mode;
		this.target = target;
		this.value = value;
	}

	@Override
	public final void run()
	{
		switch(mode)
		{
		case 0:
			((FamilySmile)target).recordVisit(value);
			break;
		default:
			FamilySmile fs = (FamilySmile)((TokenCallback)target).service.getApplicationContext();
			// The ID is sent only when it differs from the stored one, and saved only when sending
			// succeeded. A failed send therefore leaves the stored ID unchanged.
			if(!fs.getRegId().equals(value)
					&& FamilySmile.sendRegistrationId(value) == true)
			{
				// プリファレンスに保存。
				SharedPreferences prefs = DeviceUtils.getNamedPrefs(fs.getApplicationContext(), "SHARED_PREFS_REGID");
				SharedPreferences.Editor e = prefs.edit();
				e.putString("REGID", value);
				e.commit();
			}
			break;
		}
	}
}
