/*
 * Handles message 100, posted with a delay by LongPressTouchListener. It opens the activity's
 * context menu for the row, then clears the pressed state so the later touch-up does not fire a
 * click.
 */
package jp.jalnoren.familysmile.downloads;

import android.os.Handler;
import android.os.Message;

final class LongPressHandler extends Handler {
	final LongPressTouchListener owner;
	
	LongPressHandler(LongPressTouchListener owner) {
        this.owner = owner;
	}
    
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
            LongPressTouchListener owner = this.owner;
			// コンテキストメニューを表示する
			owner.adapter.activity.openContextMenu(owner.view);

            // 押下状態を解除する
            owner.view.setPressed(false);
            break;

		default:
            break;

		}
	}
}
