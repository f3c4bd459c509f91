/*
 * Mirrors connectivity into MainActivity. When a broadcast shows a state different from
 * networkAvailable, it stores the new state. It shows the no-network dialog if the active window
 * is selected and now offline, and passes the state to that window's WebView.
 */
package jp.jalnoren.familysmile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワーク接続状態の変化を画面とWebViewに反映するレシーバ。
 *
 */
final class NetworkChangeReceiver extends BroadcastReceiver
{
	IntentFilter filter;

	final MainActivity activity;

	NetworkChangeReceiver(MainActivity activity)
	{
		super();

		this.activity = activity;

		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	@Override
	public final void onReceive(Context context, final Intent intent)
	{
		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
		{
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = cm.getActiveNetworkInfo();

			boolean connectivity = false;

			if (netinfo != null && netinfo.isConnected())
			{
			    connectivity = true;
			}

			// ネットワークアクセスをブロック、復帰させる。
			if(connectivity != activity.networkAvailable)
			{
				// The new state is stored before the dialog and WebView calls, so AuthCheckTask
				// sees it. Repeated broadcasts with an unchanged state do nothing.
				activity.networkAvailable = connectivity;
				final WebWindow w = activity.tabManager.getActiveWindow();
				if(connectivity == false
						&& w != null
						&& w.isSelected() == true)
				{
					activity.showNoNetworkDialog();
				}

				// Only the active window's WebView is updated here.
				if(w != null)
					w.getWebView().setNetworkAvailable(connectivity);
			}
		}
	}

}
