/*
 * Records a page visit off the main thread: doInBackground passes the title and URL to
 * BookmarkDao.recordVisit through the activity's content resolver and returns null, and there is
 * no result step.
 */
package jp.jalnoren.familysmile;

import android.os.AsyncTask;

final class ContentWriteTask extends AsyncTask {

    final MainActivity activity;
    final String title;
    final String url;

    ContentWriteTask(final MainActivity activity, final String title, final String url) {
        this.activity = activity;
        this.title = title;
        this.url = url;
    }

    @Override
    protected final Object doInBackground(final Object[] voids) {
        BookmarkDao.recordVisit(activity.getContentResolver(), title, url);
        return null;
    }


}
