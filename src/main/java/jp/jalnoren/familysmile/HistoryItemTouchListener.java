/*
 * Turns touches on one history row into a click or a long-press menu. A press schedules message
 * 100 on a LongPressMenuHandler after the system long-press timeout. A release before then calls
 * the list's item click listener with the row's flat position. Release and cancel both remove the
 * pending message.
 */
package jp.jalnoren.familysmile;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

/**
 * 履歴項目のタッチを処理し、長押し時にはコンテキストメニューを表示する。
 */
final class HistoryItemTouchListener implements View.OnTouchListener
{
	private Handler handler;
	final View view;
	final HistoryListAdapter parent;

	HistoryItemTouchListener(HistoryListAdapter parent, View view)
	{
		this.parent = parent;

		this.view = view;
		handler = new LongPressMenuHandler(this, 0);
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		int action = event.getAction();
		Handler h = this.handler;
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:

			// 押下状態にする
			view.setPressed(true);

			// 長押し判定のメッセージを遅延送信する
			h.sendMessageDelayed(h.obtainMessage(100), ViewConfiguration.getLongPressTimeout());
			break;

		case MotionEvent.ACTION_UP:

			// The long-press handler clears the pressed state when it opens the menu, so a release
			// after a long press does not also click.
			if(view.isPressed())
			{
				ExpandableListView elv = (ExpandableListView)view.getParent();
				int[] tag = (int[])view.getTag();
				int group = 0;
				int expandedPosition = 0;
				// The tag holds {group, child}, and the flat position adds the child counts of all
				// earlier groups. Example: tag {2,1} with groups of 3 and 4 children gives 3+4+1 =
				// 8.
				while(true)
				{
					if(group >= tag[0])
						break;

					expandedPosition += parent.getChildrenCount(group);
					group++;
				}
				expandedPosition += tag[1];

				// onItemClick()を直接呼び出す。
				elv.getOnItemClickListener().onItemClick(
						elv,
						view,
						expandedPosition,
						view.getId()
					);
			}
			h.removeMessages(100);
			view.setPressed(false);
			break;

		case MotionEvent.ACTION_CANCEL:
			h.removeMessages(100);
			view.setPressed(false);
			break;
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}
}
