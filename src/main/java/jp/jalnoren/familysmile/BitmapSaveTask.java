/*
 * Saves a page's favicon through BookmarkDao on a background thread, using the activity's
 * ContentResolver and both the page URL and its original URL. There is no UI-thread step and no
 * result.
 */
package jp.jalnoren.familysmile;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.AsyncTask;

final class BitmapSaveTask extends AsyncTask<Void, Void, Void>
{
	// アクティビティ
	final MainActivity activity;
	final String url;
	final String originalUrl;
	// 画像
	final Bitmap bitmap;

	@Override
	protected final Void doInBackground(Void... v)
	{
		final ContentResolver cr = activity.getContentResolver();
		// ファビコンを保存
		BookmarkDao.saveFavicon(cr, url, originalUrl, bitmap);
		return null;
	}

	BitmapSaveTask(MainActivity activity,
					String url, String originalUrl, Bitmap favicon)
	{
		this.activity = activity;
		this.url = url;
		this.originalUrl = originalUrl;
		this.bitmap = favicon;
	}
}
