/*
 * Saves or updates a bookmark or folder from the add-bookmark screen once
 * AddBookmarkActivity.validate passes. It then picks a result message, shows it as a long toast
 * and finishes with RESULT_OK. In edit mode BookmarkDao.updateBookmark is called on the existing
 * id; otherwise saveOrUpdate creates an entry. Folders (type 2) must first pass a nesting-depth
 * check against BookmarkDao counts.
 */
package jp.jalnoren.familysmile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

final class SaveBookmarkClickListener implements android.view.View.OnClickListener {

    final AddBookmarkActivity activity;
    final EditText titleField;

    SaveBookmarkClickListener(final AddBookmarkActivity activity,
                              final EditText titleField) {
        this.activity = activity;
        this.titleField = titleField;
    }

    @Override
    public final void onClick(View view) {
        // When validation fails, nothing happens and the screen stays open.
        if (AddBookmarkActivity.validate(this.activity)) {
           int message;

           // The title and URL are trimmed, and a folder keeps the empty URL.
           final String title = this.titleField.getText().toString().trim();
           String url = "";

           // type 2 is a folder, which has no URL
           if (2 != this.activity.type)
                url = this.activity.urlEdit.getText().toString().trim();

           if (this.activity.editMode) {
                if (2 == this.activity.type) {
                    final int ancestorCount = BookmarkDao.getAncestorCount(this.activity.getContentResolver(), this.activity.parentId);
                    final int lowerCount    = BookmarkDao.getFolderDepth(this.activity.getContentResolver(), this.activity.id);

                    // An existing folder's ancestors plus its own subtree depth must total five or
                    // fewer. Example: a parent with 3 ancestors and a folder 3 levels deep gives
                    // 6, so the update is refused without touching the database.
                    if (ancestorCount + lowerCount > 5)
                        message = R.string.folder_msg_update_ng_layer_over;
                    else
                        message = BookmarkDao.updateBookmark(this.activity.getApplicationContext(), this.activity.id, this.activity.parentId, this.activity.type, title, url) ? (2 != this.activity.type ? R.string.bookmark_msg_update_ok : R.string.folder_msg_update_ok) : (2 != this.activity.type ? R.string.bookmark_msg_update_ng : R.string.folder_msg_update_ng);
                } else {
                    message = BookmarkDao.updateBookmark(this.activity.getApplicationContext(), this.activity.id, this.activity.parentId, this.activity.type, title, url) ? (2 != this.activity.type ? R.string.bookmark_msg_update_ok : R.string.folder_msg_update_ok) : (2 != this.activity.type ? R.string.bookmark_msg_update_ng : R.string.folder_msg_update_ng);
                }
           } else {
                if (2 == this.activity.type) {
                    final int ancestorCount = BookmarkDao.getAncestorCount(this.activity.getContentResolver(), this.activity.parentId);

                    // A new folder can't go under a parent that already has five or more
                    // ancestors; a parent with 4 is still allowed.
                    if (ancestorCount >= 5)
                        message = R.string.folder_msg_save_ng_layer_over;
                    else
                        message = BookmarkDao.saveOrUpdate(this.activity.getApplicationContext(), url, this.activity.parentId, this.activity.type, title) ? (2 != this.activity.type ? R.string.bookmark_msg_save_ok : R.string.folder_msg_save_ok) : (2 != this.activity.type ? R.string.bookmark_msg_save_ng : R.string.folder_msg_save_ng);
                } else {
                    message = BookmarkDao.saveOrUpdate(this.activity.getApplicationContext(), url, this.activity.parentId, this.activity.type, title) ? (2 != this.activity.type ? R.string.bookmark_msg_save_ok : R.string.folder_msg_save_ok) : (2 != this.activity.type ? R.string.bookmark_msg_save_ng : R.string.folder_msg_save_ng);
                }
           }

            // An empty message string skips the toast. The screen still finishes with RESULT_OK
            // whether the save succeeded or not.
            String messageText = this.activity.getString(message);
            if (!messageText.equals("")) {
                Toast.makeText(this.activity, messageText, Toast.LENGTH_LONG).show();
            }

            this.activity.setResult(Activity.RESULT_OK, new Intent());
            this.activity.finish();
        }
    }

}
