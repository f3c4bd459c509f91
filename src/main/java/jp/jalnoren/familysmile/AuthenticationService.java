package jp.jalnoren.familysmile;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import java.net.HttpURLConnection;

import app.filter.ContentsResponse;
import app.filter.FilterState;
import app.filter.RegistrationRequest;
import app.filter.UrlRequest;
import jp.jalnoren.familysmile.appwatch.FSAccessibilityService;

/**
 * 契約(ライセンス)状態を確認する認証サービス。
 * アクション: start(起動後の認証と全ルール取得)、billing(課金確認)、reset・reset_new(再確認)
 */
public class AuthenticationService extends IntentService
{
	// サービス結合用のBinder。
	private final ServiceBinder binder = new ServiceBinder();

	public AuthenticationService()
	{
		super("AuthenticationService");
	}

	@Override
	public final IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		final String action = (intent == null) ? null : intent.getAction();
		// 未ログインの場合は何もしない。
		if(action == null || AccountStore.getInstance().isAuthRequired())
		{
			return;
		}
		FamilySmile app = (FamilySmile)getApplicationContext();

		// 契約状態とサーバ時刻を取得する。
		UrlRequest urlRequest = new UrlRequest();
		urlRequest.url = AccountStore.getInstance().getAccountId();
		ContentsResponse authState = app.fetchServerTime(urlRequest);

		BillingPhase phase = BillingPhase.PHASE_BILLING;
		if(authState.success && HttpURLConnection.HTTP_OK == authState.responseCode
				&& authState.valid && authState.status == 0)
		{
			int i = authState.isSubscriber;
			if(i == 0 || i == 1)
			{
				phase = BillingPhase.PHASE_DONE;
			}
			else if(i == 10)
			{
				phase = BillingPhase.ERROR_LICENSE;
			}
		}

		if(BillingPhase.PHASE_BILLING == phase)
		{
			// 確認できなかったので、ネットワーク接続の回復時かアクセシビリティサービスの接続時に再実行する。
			AuthServiceController controller = AuthServiceController.getInstance(app);
			if("billing".equals(action))
			{
				controller.requestStop();
				FSAccessibilityService.setPendingAction(2);
			}
			else
			{
				controller.requestStart();
				FSAccessibilityService.setPendingAction(1);
			}
			return;
		}
		app.setBillingPhase(phase);

		// 起動時は全ルールを取得する。
		if(BillingPhase.PHASE_DONE == phase && "start".equals(action))
		{
			RegistrationRequest request = new RegistrationRequest();
			request.accountId = AccountStore.getInstance().getAccountId();
			request.accessToken = AccountStore.getInstance().getAffiliateKey();
			FilterState rules = app.fetchAllRules(request, AccountStore.getInstance().getAffiliateKey());
			if(rules.success && HttpURLConnection.HTTP_OK == rules.responseCode)
			{
				app.saveSyncResults(rules.profiles);
			}
		}

		app.refreshUi();
		app.reschedule();
	}
}
