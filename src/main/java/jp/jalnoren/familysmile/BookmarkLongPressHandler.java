/*
 * Delivers the delayed long-press message scheduled by BookmarkItemTouchListener. On message 100
 * it opens the adapter activity's context menu for the row, then clears the pressed state so the
 * following up event does not also fire a click.
 */
package jp.jalnoren.familysmile;

import android.os.Handler;
import android.os.Message;

final class BookmarkLongPressHandler extends Handler {

    final BookmarkItemTouchListener owner;

    BookmarkLongPressHandler(final BookmarkItemTouchListener argOwner) {
        super();
        this.owner = argOwner;
    }

    @Override
    public final void handleMessage(final Message msg) {
        switch(msg.what) {
            case 100:
                owner.owner.activity.openContextMenu(owner.view);
                owner.view.setPressed(false);
                break;
        }
    }

}
