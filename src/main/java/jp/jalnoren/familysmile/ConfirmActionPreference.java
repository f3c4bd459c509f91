/*
 * A confirmation-dialog preference whose key picks what it clears: "history_clear",
 * "cookie_clear", "downloads_clear" or "reset". onCreateView enables the entry only when there is
 * something to clear. After a positive answer, onDialogClosed clears that data and then disables
 * the entry.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import jp.jalnoren.familysmile.downloads.DownloadsServiceV11;

class ConfirmActionPreference extends DialogPreference {
	private NSDBProvider dbProvider;

	public ConfirmActionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public ConfirmActionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
	protected final View onCreateView(ViewGroup parent) {
		View result = super.onCreateView(parent);
		String prefsKey = getKey();

		boolean hasHistory;

		if (null == dbProvider) {
			dbProvider = new NSDBProvider();
		}
		// A missing cursor, an empty result or a count of 0 all mean no history.
		Cursor cursor = getContext().getContentResolver().query(NSDBProvider.CONTENT_URI,
				new String[] { "COUNT(*) AS COUNT" },
				"type=0 OR type=3",
				null, null);
		hasHistory = null != cursor && cursor.moveToLast() && 0 < cursor.getInt(0);
		if (null != cursor) {
			cursor.close();
		}

		if ("history_clear".equals(prefsKey)) {
			setEnabled(hasHistory);
		} else if ("cookie_clear".equals(prefsKey)) {
			setEnabled(CookieManager.getInstance().hasCookies());
		} else if ("downloads_clear".equals(prefsKey)) {
			setEnabled(DownloadsServiceV11.hasStoredDownloads(getContext()));
		}

		return result;
	}

    @Override
	protected final void onDialogClosed(boolean positiveResult) {
    	super.onDialogClosed(positiveResult);

    	if (!positiveResult) {
    		return;
    	}

    	String prefsKey = getKey();
    	if ("history_clear".equals(prefsKey)) {
    		BookmarkDao.resetEntries(getContext().getContentResolver());
    	} else if ("cookie_clear".equals(prefsKey)) {
    		CookieManager cookieManager = CookieManager.getInstance();
    		cookieManager.removeAllCookies(null);
    		cookieManager.flush();
    	} else if ("downloads_clear".equals(prefsKey)) {
    		DownloadsServiceV11.cancelNotifications(getContext());
    	} else if ("reset".equals(prefsKey)) {
    		// Reset starts MainActivity with a custom action and returns early, so this entry
    		// stays enabled.
    		Intent start = new Intent("jp.jalnoren.familysmile.RESET", null, getContext(), MainActivity.class);
    		getContext().startActivity(start);
    		return;
    	} else {
    		return;
    	}

    	// Only the three clearing actions reach here; they disable the entry, since nothing is
    	// left to clear.
    	setEnabled(false);
    }

}
