/*
 * Turns a press on a view into opening the bookmark folder picker. pressed is set on down and
 * cleared when a move leaves the view's bounds. On up, if pressed is still set, an intent for
 * BookmarkFoldersActivity is built, stored on the activity and started for result 1001.
 */
package jp.jalnoren.familysmile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

final class BookmarkTouchListener implements View.OnTouchListener {

    final AddBookmarkActivity activity;
    boolean pressed;

    BookmarkTouchListener(final AddBookmarkActivity activity) {
        this.activity = activity;
        this.pressed  = false;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            this.pressed = true;
            break;
        case MotionEvent.ACTION_MOVE:
            // Coordinates are view-relative, so a value below zero or past the width or height
            // means the finger slid off and the press no longer counts.
            if ((event.getX() < 0 || event.getY() < 0)
             || (event.getX() > view.getWidth() || event.getY() > view.getHeight())) {
                this.pressed = false;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (this.pressed) {
                this.pressed = false;
                this.activity.folderIntent = new Intent(this.activity, BookmarkFoldersActivity.class);
                Bundle extras = new Bundle();
                extras.putInt("id", this.activity.id);
                extras.putInt("parent_id", this.activity.parentId);
                this.activity.folderIntent.putExtra("bookmark", extras);
                this.activity.folderIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                this.activity.startActivityForResult(this.activity.folderIntent, 1001);
            }
            break;
        }

        // Every event is consumed, including ones not handled above.
        return true;
    }

}
