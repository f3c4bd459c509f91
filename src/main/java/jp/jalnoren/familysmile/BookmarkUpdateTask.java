package jp.jalnoren.familysmile;

import android.os.AsyncTask;

final class BookmarkUpdateTask extends AsyncTask<Void, Void, Void> {
	final MainActivity activity;
	private final String firstValue;

	private final String secondValue;

	BookmarkUpdateTask(final MainActivity activity, String val, String url) {
		this.activity = activity;
		this.firstValue = val;
		this.secondValue = url;
	}

	@Override
	protected final Void doInBackground(Void... params) {
		BookmarkDao.addHistoryEntry(activity.getContentResolver(), firstValue, secondValue);
		return null;
	
	}
}
