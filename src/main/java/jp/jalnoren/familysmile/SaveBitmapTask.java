package jp.jalnoren.familysmile;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.AsyncTask;

final class SaveBitmapTask extends AsyncTask<Void, Object, Void> {

    final MainActivity activity;
    final String path;
    final Bitmap bitmap;

    SaveBitmapTask(final MainActivity act, final String path, final Bitmap bitmap) {
        this.activity = act;
        this.path = path;
        this.bitmap = bitmap;
    }

    @Override
    protected final Void doInBackground(final Void... params) {
        ContentResolver contentResolver = activity.getContentResolver();
        BookmarkDao.saveFavicon(contentResolver, path, null, bitmap);
        return null;
    }
}
