/*
 * Handles navigation clicks by kind. Kind 0 finishes the add-bookmark screen. Kind 1 opens
 * BookmarksActivity for a result, passing the active tab's title, URL, favicon and whether a new
 * tab may be created. Any other kind finishes the block screen and calls sendHomeAndKillApp.
 */
package jp.jalnoren.familysmile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

final class NavigationClickListener implements View.OnClickListener {

	private final Activity activity;
	private final int kind;

	public NavigationClickListener(final Activity activity, final int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		switch(kind){
		case 0:{
			((AddBookmarkActivity)activity).finish();
			break;
		}
		case 1:{
			final MainActivity mainActivity = (MainActivity)activity;
			final WebView webView = mainActivity.tabManager.getActiveWebView();

			final Intent intent = new Intent(mainActivity.getApplicationContext(), BookmarksActivity.class);

			String title = "";
			String url = "";

			// With no active WebView, title and URL are sent as empty strings and no favicon is
			// added.
			if (null != webView) {
				title = webView.getTitle();
				url = webView.getUrl();
			}

			intent.putExtra("title", title);
			intent.putExtra("url", url);
			// can_create_new is false when the tab manager is full.
			intent.putExtra("can_create_new", !mainActivity.tabManager.isFull());

			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Bitmap fav = null != webView ? webView.getFavicon() : null;
			if (fav != null) {
				// The favicon travels as PNG bytes at quality 100.
				fav.compress(Bitmap.CompressFormat.PNG, 100, bos);
				intent.putExtra("favicon", bos.toByteArray());
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			// Request code 1 lets MainActivity tell this result apart.
			mainActivity.startActivityForResult(intent, 1);
			break;
		}
		default:{
			OperationBlockActivity blockActivity = (OperationBlockActivity)activity;
			// finish runs before sendHomeAndKillApp on the same activity.
			activity.finish();
			blockActivity.sendHomeAndKillApp();
			break;
		}
		}
	}
}
