/*
 * Sends start, reset_new and billing requests to the authentication service, and records requests
 * to replay when the network comes back. A single instance is created lazily from the application
 * context, and its constructor registers a ConnectivityReceiver. That receiver reads and clears
 * the startPending and stopPending flags set here. Each request method uses a plain service start
 * when the device has the real-tasks permission, is below API 26, or is API 33 or later. Otherwise
 * it makes a foreground service start, and only when no login is required.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.content.Intent;

import support.DeviceUtils;

/**
 * AuthenticationServiceを制御するためのシングルトン。
 *
 */
public final class AuthServiceController
{
	//////////////////////////////////////////////////////////////////////
	// シングルトン。
	private static AuthServiceController instance;

	// アプリケーションコンテキスト。
	private final Context context;

	private AuthServiceController(Context context)
	{
		// The constructor is private and called only from getInstance, so one receiver listens for
		// connectivity changes on behalf of the singleton.
		ConnectivityReceiver cr = new ConnectivityReceiver(this);
		this.context = context;

		if(DeviceUtils.isApi33OrLater())
		{
			// From API 33 the receiver is registered as not exported, so broadcasts from other
			// apps do not reach it.
			context.registerReceiver(cr, cr.filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			context.registerReceiver(cr, cr.filter);
		}
	}

	static AuthServiceController getInstance(Context applicationContext)
	{
		if(instance == null)
		{
			// Double-checked creation: the second null test inside the lock stops two threads from
			// both building an instance. The context is reduced to its application context, so the
			// singleton holds no activity.
			synchronized(AccountStore.class)
			{
				if(instance == null)
				{
					instance = new AuthServiceController(applicationContext.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * 生成済みのインスタンスを返す。
	 * @return インスタンス
	 * @throws IllegalStateException 未生成の場合
	 */
	public static synchronized AuthServiceController requireInstance()
	{
		AuthServiceController instance = AuthServiceController.instance;
		if(instance == null)
		{
			throw new IllegalStateException();
		}
		return instance;
	}

	//////////////////////////////////////////////////////////////////////

	/**
	 * 認証サービスを開始する。
	 * @return 成功すればTrue
	 */
	public final boolean startMonitoring()
	{
		boolean result = true;

		// Example: on API 30 without the real-tasks permission the condition is false and the
		// foreground-service branch is taken. On API 34 the plain service is started whether or
		// not the permission is held.
		if(DeviceUtils.hasRealTasksPermission(context)
				|| DeviceUtils.isApi26OrLater() == false
				|| DeviceUtils.isApi33OrLater()
				)
		{
			try
			{
				Intent intent = new Intent(context, AuthenticationService.class);
				intent.setAction("start");
				// startService returns null when the service cannot be found, and that is reported
				// as failure. Any exception thrown here is also turned into false.
				if(context.startService(intent) == null)
					result = false;
			}
			catch(Throwable e)
			{
				result = false;
			}
		}
		else if(AccountStore.getInstance().isAuthRequired() == false)
		{
			// On API 26 to 32 without the permission, the request goes to the foreground service
			// as an authenticationAction extra instead of the intent action.
			Intent intent = new Intent(context, AnshinFilterForegroundService.class);
			intent.addFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
			intent.putExtra("authenticationAction", "start");
			if(context.startForegroundService(intent) == null)
			{
				result = false;
			}
		}
		else
		{
			// Login is still required on this path, so nothing is started and false is returned.
			result = false;
		}

		return result;
	}

	/**
	 * 認証サービスにreset_newを要求する。
	 * @return 成功すればTrue
	 */
	public final boolean startResetNew()
	{
		boolean result = true;

		// Same branch choice as startMonitoring; only the "reset_new" request differs.
		if(DeviceUtils.hasRealTasksPermission(context)
				|| DeviceUtils.isApi26OrLater() == false
				|| DeviceUtils.isApi33OrLater()
				)
		{
			try
			{
				Intent intent = new Intent(context, AuthenticationService.class);
				intent.setAction("reset_new");
				if(context.startService(intent) == null)
					result = false;
			}
			catch(Throwable e)
			{
				result = false;
			}
		}
		else if(AccountStore.getInstance().isAuthRequired() == false)
		{
			Intent intent = new Intent(context, AnshinFilterForegroundService.class);
			intent.addFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
			intent.putExtra("authenticationAction", "reset_new");
			if(context.startForegroundService(intent) == null)
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * 認証サービスに課金処理を要求する。
	 * @return 成功すればTrue
	 */
	public final boolean startBilling()
	{
		boolean result = true;

		// Same branch choice as startMonitoring; only the "billing" request differs.
		if(DeviceUtils.hasRealTasksPermission(context)
				|| DeviceUtils.isApi26OrLater() == false
				|| DeviceUtils.isApi33OrLater()
				)
		{
			try
			{
				Intent intent = new Intent(context, AuthenticationService.class);
				intent.setAction("billing");
				if(context.startService(intent) == null)
					result = false;
			}
			catch(Throwable e)
			{
				result = false;
			}
		}
		else if(AccountStore.getInstance().isAuthRequired() == false)
		{
			Intent intent = new Intent(context, AnshinFilterForegroundService.class);
			intent.addFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
			intent.putExtra("authenticationAction", "billing");
			if(context.startForegroundService(intent) == null)
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * ネットワーク接続の回復時に{@link #startBilling()}を実行するよう予約する。
	 */
	public final void requestStop()
	{
		// ConnectivityReceiver reads this flag and runs startBilling on the next connected
		// broadcast, then clears it. No stop action is sent.
		stopPending = true;
	}

	/**
	 * ネットワーク接続の回復時に{@link #startMonitoring()}を実行する予約。
	 */
	boolean startPending;
	/**
	 * ネットワーク接続の回復時に{@link #startBilling()}を実行する予約。
	 */
	boolean stopPending;

	/**
	 * ネットワーク接続の回復時に{@link #startMonitoring()}を実行するよう予約する。
	 */
	public final void requestStart()
	{
		// Read and cleared by ConnectivityReceiver. If both flags are set, the start runs first
		// and billing waits for a later broadcast.
		startPending = true;
	}

}
