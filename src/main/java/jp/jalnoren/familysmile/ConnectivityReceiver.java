/*
 * Replays deferred authentication service requests on connectivity broadcasts, reading and
 * clearing flags on the AuthServiceController that registered it.
 */
package jp.jalnoren.familysmile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワーク接続が回復した時に、保留中の認証サービス操作を実行するレシーバ。
 *
 */
final class ConnectivityReceiver extends BroadcastReceiver
{
	IntentFilter filter;

	final AuthServiceController owner;

	ConnectivityReceiver(AuthServiceController owner)
	{
		super();

		this.owner = owner;

		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// 未ログインの場合は何もしない。
		if(AccountStore.getInstance().isAuthRequired())
		{
			// While login is required the flags stay set, so they are replayed on a later
			// broadcast once logged in.
			return;
		}

		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
		{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();

			boolean connectivity = false;

			// No active network, or one that is not connected, counts as offline, and nothing is
			// replayed.
			if (ni != null && ni.isConnected()) {
			    connectivity = true;
			}

			AuthServiceController asc = owner;

			// 開始待ちだったら開始する。
			if(connectivity == true
					&& asc.startPending == true)
			{
				asc.startMonitoring();
				// The flag is cleared whatever startMonitoring returned, so a failed start is not
				// retried on the next broadcast.
				asc.startPending = false;
			}
			// 課金処理待ちだったら実行する。
			else if(connectivity == true
					&& asc.stopPending == true)
			{
				// This runs only when no start was pending, so a pending billing waits one more
				// broadcast when both flags were set.
				asc.startBilling();
				asc.stopPending = false;
			}
		}
	}

}
