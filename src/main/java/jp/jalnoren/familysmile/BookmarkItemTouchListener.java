/*
 * Turns raw touches on a bookmark row into either a tap or a long press. A down press marks the
 * row pressed and schedules message 100 on a BookmarkLongPressHandler after the system long-press
 * timeout. If that message fires first, the handler opens the context menu and clears the pressed
 * state, so the later up event skips the click. Otherwise the up event forwards a click to the
 * parent ListView's item-click listener.
 */
package jp.jalnoren.familysmile;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

final class BookmarkItemTouchListener implements View.OnTouchListener {

    final BookmarkListAdapter owner;
    final View view;

    /**
     * One handler per listener; it shares message code 100 with BookmarkLongPressHandler, so the
     * two must agree.
     */
    private Handler handler;

    BookmarkItemTouchListener(final BookmarkListAdapter owner, final View view) {
        this.owner = owner;
        this.view = view;
        handler = new BookmarkLongPressHandler(this);
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                handler.sendMessageDelayed(handler.obtainMessage(100),
                        ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
                if(v.isPressed()) {
                    final ListView listview = (ListView) v.getParent();
                    // The row's tag must be an int[] whose index 1 holds the list position, and
                    // the view id is passed as the item id.
                    listview.getOnItemClickListener().onItemClick(listview, v,
                            ((int[]) v.getTag())[1], v.getId());
                }
                // fall through to clear the pressed state
            case MotionEvent.ACTION_CANCEL:
                handler.removeMessages(100);
                v.setPressed(false);
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
