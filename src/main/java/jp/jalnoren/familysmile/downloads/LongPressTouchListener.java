/*
 * Turns raw touches on a list row into clicks and long presses. Touch-down marks the row pressed
 * and posts message 100 after the system long-press timeout. Touch-up reports a click through the
 * list's item click listener, unless the long press has already fired.
 */
package jp.jalnoren.familysmile.downloads;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

final class LongPressTouchListener implements android.view.View.OnTouchListener {
    final DownloadsAdapter adapter;
	final View view;
    private Handler handler;
    
    LongPressTouchListener(DownloadsAdapter adapter, View view) {
		this.adapter = adapter;
		this.view = view;

        this.handler = new LongPressHandler(this);
    }

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        Handler handler = this.handler;
        
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
            // ハンドラの処理を実行する
			view.setPressed(true);
			handler.sendMessageDelayed(handler.obtainMessage(100),
					ViewConfiguration.getLongPressTimeout());
            break;
            
		case MotionEvent.ACTION_UP:
			// 押下状態の場合
			if (view.isPressed()) {
				// If the row is still pressed, the long press has not fired. The row's parent is
				// cast to ListView, and the tag holds the position the adapter set.
				ListView list = (ListView) view.getParent();

				// クリックイベントを呼び出す
				list.getOnItemClickListener().onItemClick(list, view,
						(Integer) view.getTag(), view.getId());
            }
        // Touch-up falls through to here, so the pending long press is removed and the pressed
        // state cleared in both cases.
        case MotionEvent.ACTION_CANCEL:
            // ハンドラの処理を停止する
			handler.removeMessages(100);
            
            // 押下状態を解除する
            view.setPressed(false);
            break;
            
        default:
            break;
		}

		// Always false, so the event is not consumed.
		return result;
	}
}
