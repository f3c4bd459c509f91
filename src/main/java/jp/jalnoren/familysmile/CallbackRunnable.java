/*
 * Runnable that makes the held AppSettings reload its preferences on whichever thread runs it.
 */
package jp.jalnoren.familysmile;

/**
 * コールバック実行オブジェクト クラス
 */
final class CallbackRunnable implements Runnable {
	final AppSettings target;
	
	CallbackRunnable(AppSettings target)
	{
		this.target = target;
	}

	@Override
	public final void run()
	{
		target.loadPreferences();
	}
}
