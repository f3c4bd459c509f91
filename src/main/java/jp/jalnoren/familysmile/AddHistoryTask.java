package jp.jalnoren.familysmile;

import android.os.AsyncTask;

final class AddHistoryTask extends AsyncTask<Void, Void, Void> {
	final MainActivity activity;
	private final String title;

	private final String url;

	AddHistoryTask(final MainActivity activity, String title, String url) {
		this.activity = activity;
		this.title = title;
		this.url = url;
	}

	@Override
	protected final Void doInBackground(Void... params) {
		BookmarkDao.addHistoryEntry(activity.getContentResolver(), title, url);
		return null;
	
	}
}
