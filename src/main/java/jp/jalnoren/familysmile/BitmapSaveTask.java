package jp.jalnoren.familysmile;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.AsyncTask;

final class BitmapSaveTask extends AsyncTask<Void, Void, Void>
{
	// アクティビティ
	final MainActivity activity;
	final String displayName;
	final String description;
	// 画像
	final Bitmap bitmap;

	@Override
	protected final Void doInBackground(Void... v)
	{
		final ContentResolver cr = activity.getContentResolver();
		final String displayName = this.displayName;
		// ファビコンを保存
		BookmarkDao.saveFavicon(cr, displayName, description, bitmap);
		return null;
	}

	BitmapSaveTask(MainActivity activity,
					String displayName, String description, Bitmap favicon)
	{
		this.activity = activity;
		this.displayName = displayName;
		this.description = description;
		this.bitmap = favicon;
	}
}
