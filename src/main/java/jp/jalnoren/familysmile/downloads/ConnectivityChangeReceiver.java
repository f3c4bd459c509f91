/*
 * Watches connectivity broadcasts for the downloads service and starts a new RestoreThread, built
 * with this receiver, each time the network info in the broadcast reports a connection.
 */
package jp.jalnoren.familysmile.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Listens for android.net.ConnectivityManager.CONNECTIVITY_ACTION and starts a RestoreThread
 * once the network is connected.
 *
 */
final class ConnectivityChangeReceiver extends BroadcastReceiver
{
    final DownloadsServiceV11 service;

    /**
     * Holds only CONNECTIVITY_ACTION, which is the same action onReceive checks before it reads
     * the network info extra.
     */
    IntentFilter filter ;

    ConnectivityChangeReceiver(DownloadsServiceV11 service)
    {
        super();
        this.service = service;
        filter = new IntentFilter();
        filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if ( ConnectivityManager.CONNECTIVITY_ACTION .equals ( intent.getAction() ) )
        {
            final NetworkInfo networkInfo = intent.getParcelableExtra ( ConnectivityManager.EXTRA_NETWORK_INFO );
            if ( networkInfo.isConnected() )
            {
                // Each connected broadcast starts its own thread, so repeated broadcasts start
                // several RestoreThreads.
                new RestoreThread ( this ) .start();
            }
        }
    }
}
