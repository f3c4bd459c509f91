/*
 * Handles the delayed long-press message 100 by opening a context menu. Mode 0 opens it on a
 * history row; any other mode calls the URL bar's beforeLongPress and opens it on the location
 * bar.
 */
package jp.jalnoren.familysmile;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * ロングプレス時にメニューを表示するハンドラー
 */
final class LongPressMenuHandler extends Handler
{
	/**
	 * 処理の種類。
	 */
	public final int mode;

	final View.OnTouchListener listener;

	public LongPressMenuHandler(View.OnTouchListener l, int mode)
	{
		// super() binds the handler to the constructing thread's Looper, so it must be built on a
		// thread that has one.
		super();
		this.mode = mode;
		listener = l;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		switch(mode)
		{
		case 0:
			if(msg.what == 100)
			{
				HistoryItemTouchListener itemListener = ((HistoryItemTouchListener)listener);
				itemListener.parent.activity.openContextMenu(itemListener.view);
				// 押下状態を解除する。
				itemListener.view.setPressed(false);
			}
			break;
		default:
			if(msg.what == 100)
			{
				UrlBarTouchListener urlBarListener = ((UrlBarTouchListener)listener);
				urlBarListener.beforeLongPress();
				Activity activity = urlBarListener.mainActivity;
				activity.openContextMenu(activity.findViewById(R.id.locationbar));
			}
			break;
		}
	}
}
