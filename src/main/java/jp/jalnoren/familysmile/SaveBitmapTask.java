/*
 * Stores a page's favicon bitmap against its URL through BookmarkDao, using the activity's
 * ContentResolver on the task's worker thread; the third saveFavicon argument is always null.
 */
package jp.jalnoren.familysmile;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.AsyncTask;

final class SaveBitmapTask extends AsyncTask<Void, Object, Void> {

    final MainActivity activity;
    final String url;
    final Bitmap bitmap;

    SaveBitmapTask(final MainActivity act, final String url, final Bitmap bitmap) {
        this.activity = act;
        this.url = url;
        this.bitmap = bitmap;
    }

    @Override
    protected final Void doInBackground(final Void... params) {
        ContentResolver contentResolver = activity.getContentResolver();
        BookmarkDao.saveFavicon(contentResolver, url, null, bitmap);
        return null;
    }
}
