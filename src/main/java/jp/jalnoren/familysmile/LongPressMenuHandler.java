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
				HistoryItemTouchListener ltl = ((HistoryItemTouchListener)listener);
				ltl.parent.activity.openContextMenu(ltl.view);
				// 押下状態を解除する。
				ltl.view.setPressed(false);
			}
			break;
		default:
			if(msg.what == 100)
			{
				UrlBarTouchListener utl = ((UrlBarTouchListener)listener);
				utl.beforeLongPress();
				Activity a = utl.mainActivity;
				a.openContextMenu(a.findViewById(R.id.locationbar));
			}
			break;
		}
	}
}
