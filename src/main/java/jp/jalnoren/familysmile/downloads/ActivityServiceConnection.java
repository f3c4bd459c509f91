/*
 * Bind callback that gives the activity its download service: on connect it takes the service from
 * the DownloadsBinder, and on disconnect it clears the reference.
 */
package jp.jalnoren.familysmile.downloads;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ActivityServiceConnection implements ServiceConnection {
	final DownloadsActivityV11 activity;
    
    ActivityServiceConnection(DownloadsActivityV11 activity) {
    	this.activity = activity;
    }

	@Override
	public final void onServiceConnected(ComponentName className,
			IBinder service) {
		// The cast works only for a DownloadsBinder, which DownloadsServiceV11.onBind returns.
		this.activity.service = ((DownloadsBinder) service).service;
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
        this.activity.service = null;
	}
}
