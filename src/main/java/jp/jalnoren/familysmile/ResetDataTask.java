/*
 * Clears browser data in the background behind a progress dialog. Afterwards it closes every tab,
 * opens the home page in a new tab and switches to tab 0. Before the work starts it hides the SSL
 * icon and puts a white frame in the content area, so no old page shows during the reset.
 */
package jp.jalnoren.familysmile;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class ResetDataTask extends AsyncTask<Void, Void, Void>
{
	final MainActivity activity;
	private ProgressDialog progressDialog;

	@Override
	protected final Void doInBackground(Void... v)
	{
		((FamilySmile)activity.getApplication()).clearBrowserData();

		return null;
	}

	@Override
	protected final void onPostExecute(Void result)
	{
		WindowTabs tm = activity.tabManager;

		tm.closeAll();
		MainActivity.updateTabBar(activity);
		activity.openNewTab(AppSettings.getInstance().getHomepage());
		activity.showTabView();
		activity.switchToTab(0);

		// dismiss is called only on a dialog that is still showing.
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

	}

	ResetDataTask(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	protected final void onPreExecute()
	{
		// The dialog is indeterminate and cannot be cancelled, so the user waits until
		// onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(activity,
				null,
				activity.getString(R.string.msg_reset),
				true,
				false);

		activity.activateTabUI();

		ImageView sslView = activity.findViewById(R.id.image_ssl);
		sslView.setVisibility(ImageView.GONE);

		FrameLayout fl = new FrameLayout(activity);
		fl.setBackgroundColor(Color.WHITE);
		activity.showInContentArea(fl);
	}
}
