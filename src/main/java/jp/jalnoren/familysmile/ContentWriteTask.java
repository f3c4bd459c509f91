package jp.jalnoren.familysmile;

import android.os.AsyncTask;

final class ContentWriteTask extends AsyncTask {

    final MainActivity activity;
    final String key;
    final String value;

    ContentWriteTask(final MainActivity activity, final String key, final String value) {
        this.activity = activity;
        this.key = key;
        this.value = value;
    }

    @Override
    protected final Object doInBackground(final Object[] voids) {
        BookmarkDao.recordVisit(activity.getContentResolver(), key, value);
        return null;
    }


}
