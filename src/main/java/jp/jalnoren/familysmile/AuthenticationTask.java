/*
 * Authenticates in two steps off the UI thread. It first sends the user identifier to a token
 * endpoint, then passes the returned token to a check-token API, and maps each HTTP outcome to an
 * AuthResult. A progress dialog with a maximum of 2 is shown before the work and advanced once per
 * completed step. It is dismissed when the work ends. On success the selection activity receives a
 * RESULT_OK intent carrying the term id and finishes; otherwise an error dialog is stored on the
 * activity.
 */
package jp.jalnoren.familysmile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import app.filter.TokenRequest;
import app.filter.IdRequest;
import app.filter.LoginResult;
import app.filter.TokenClient;
import app.filter.TokenResponse;
import app.filter.XmlApiRequest;
import filter.model.HttpResult;
import support.DeviceUtils;

/**
 * 認証処理を行う AsyncTask
 * 
 */
final class AuthenticationTask extends AsyncTask<Void, Integer, Pair<AuthResult, HttpResult[]>> {

	final SelectAuthenticationActivity activity;

	private String userIdentifier;

	/**
	 * Created in onPreExecute and still null before then, so the progress and completion callbacks
	 * check it before use.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * C'tor
	 * 
	 * @param activity ログイン画面の 選択画面（Activity）
	 * @param userIdentifier ユーザ識別子
	 */
	AuthenticationTask(SelectAuthenticationActivity activity, String userIdentifier) {
		this.activity = activity;
		this.userIdentifier = userIdentifier;
	}

	@Override
	protected final void onPreExecute() {
		final Context context = activity;
		progressDialog = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.msg_authenticating), false, false);
		// The maximum of 2 matches the two publishProgress calls, one after each successful
		// request.
		progressDialog.setMax(2);
	}

	@Override
	protected final Pair<AuthResult, HttpResult[]> doInBackground(Void... params) {
		// Slot 0 holds the token response and slot 1 the login response; slot 1 stays null unless
		// the first step succeeds, and onPostExecute reads it only for SUCCEEDED.
		final HttpResult[] responses = new HttpResult[2];
		final IdRequest request = new IdRequest();
		request.userIdentifier = this.userIdentifier;

		final AuthResult result;
		final FamilySmile application = (FamilySmile) activity.getApplication();

		final ConnectivityManager cm =
				(ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		// Without an active, connected network no request is sent, both slots stay null and the
		// result is ERROR_NETWORK.
		if (   null != networkInfo
			&& networkInfo.isConnected()
			)
		{
			final TokenClient client = new TokenClient("https://station.example/SAC/servlet/SacServlet");
			// The return values of these two calls are discarded.
			application.getAppVersion();
			DeviceUtils.getDeviceModel();

			TokenResponse response = (TokenResponse) client.send(request);
			responses[0] = response;
			// The token step counts as successful only when success, parsed and code 200 all hold;
			// anything else falls to the station error mapping below.
			if (response.success && response.parsed && 200 == response.responseCode) {
				publishProgress(1);

				final TokenRequest tokenRequest = new TokenRequest();
				tokenRequest.token = response.authToken;

				final LoginResult loginResult = (LoginResult) new XmlApiRequest("https://auth.example/login/service/checkToken.php", 0).execute(tokenRequest);
				responses[1] = loginResult;
				if (loginResult.success && loginResult.parsed && 200 == loginResult.responseCode) {
					publishProgress(2);
					result = AuthResult.SUCCEEDED;
				} else {
					// Waits one second on the background thread before mapping the login failure;
					// an interrupt just ends the wait early.
					try {
						Thread.sleep(1000L);
					} catch (final InterruptedException e) {
						// ignore me;
					}

					// エラー
					if (500 == loginResult.responseCode) {
						// For a 500 the message text selects the result, e.g. "auth_failure" gives
						// LOGIN_ERROR_AUTH_FAILURE; any other message, including null, gives
						// LOGIN_ERROR_OTHER.
						if ("invalid_token".equals(loginResult.message)) {
							result = AuthResult.LOGIN_ERROR_INVALID_TOKEN;
						} else if ("auth_failure".equals(loginResult.message)) {
							result = AuthResult.LOGIN_ERROR_AUTH_FAILURE;
						} else {
							// 不明なエラー
							result = AuthResult.LOGIN_ERROR_OTHER;
						}
					} else {
						// A 503 means busy; every other code, including a 200 that failed to
						// parse, becomes LOGIN_ERROR_OTHER.
						if (503 == loginResult.responseCode) {
							result = AuthResult.LOGIN_ERROR_BUSY;
						} else {
							// 不明なエラー
							result = AuthResult.LOGIN_ERROR_OTHER;
						}
					}
				}
			} else {
				// エラー
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException ignore) {
				}
				// Codes 400, 401, 403 and 503 each have their own result; any other code, e.g. a
				// 200 whose body did not parse, becomes STATION_ERROR_OTHER.
				if (400 == response.responseCode) {
					result = AuthResult.STATION_ERROR_400;
				} else if (401 == response.responseCode) {
					result = AuthResult.STATION_ERROR_401;
				} else if (403 == response.responseCode) {
					result = AuthResult.STATION_ERROR_403;
				} else {
					if (503 == response.responseCode) {
						result = AuthResult.STATION_ERROR_503;
					} else {
						// 不明なエラー
						result = AuthResult.STATION_ERROR_OTHER;
					}
				}
			}
		} else {
			// 通信異常
        	result=AuthResult.ERROR_NETWORK;
		}

		return Pair.create(result, responses);
	}

	@Override
	protected final void onProgressUpdate(Integer... values) {
		final Dialog dialog = progressDialog;
		if (dialog != null && dialog.isShowing()) {
			// values[0] is 1 after the token step and 2 after the login step.
			progressDialog.setProgress(values[0]);
		}
	}

	@Override
	protected final void onPostExecute(Pair<AuthResult, HttpResult[]> result) {
		final Dialog dialog = progressDialog;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (AuthResult.SUCCEEDED == result.first){
		    // 正常終了
			final LoginResult loginResult = (LoginResult)result.second[1];

			// The application context is cast to FamilySmile so the auth-selection flag can be
			// cleared before the result is returned.
			final Context context = activity.getApplicationContext();
			((FamilySmile)context).setAuthSelectionNeeded(false);

			Intent resultIntent = new Intent();

			Bundle bundle = new Bundle();
			bundle.putString("authtype", "tel");
			bundle.putString("termid", loginResult.termId);

		    resultIntent.putExtras(bundle);

		    // The caller receives RESULT_OK with "authtype" set to "tel" and "termid" taken from
		    // the login response.
		    activity.setResult(Activity.RESULT_OK, resultIntent);

            // ログイン成功は、この画面にもどれないようにおわる。
            activity.finish();
		} else {
			// エラー
			String message = "";
			final Context context = activity;
			// Station 400 and 503 share the generic station message with STATION_ERROR_OTHER.
			switch (result.first) {
			case STATION_ERROR_401 : {
				message = context.getString(R.string.auth_station_err_msg_401);
				break;
			}
			case STATION_ERROR_403 : {
				message = context.getString(R.string.auth_station_err_msg_403);
				break;
			}
			case STATION_ERROR_400:
			case STATION_ERROR_503:
			case STATION_ERROR_OTHER : {
				message = context.getString(R.string.auth_station_err_msg_other);
				break;
			}
			case LOGIN_ERROR_INVALID_TOKEN : {
				message =
						context.getString(R.string.auth_login_err_msg_invalied_token);
				break;
			}
			case LOGIN_ERROR_AUTH_FAILURE : {
				message =
						context.getString(R.string.auth_login_err_msg_auth_failure);
				break;
			}
			case LOGIN_ERROR_BUSY : {
				message = context.getString(R.string.auth_msg_failed_maintenance);
				break;
			}
			case LOGIN_ERROR_OTHER : {
				message = context.getString(R.string.auth_login_err_msg_other);
				break;
			}
			case ERROR_NETWORK : {
				message = context.getString(R.string.auth_msg_failed_network);
				break;
			}
			// A result with no case leaves the message empty, and the dialog below is still shown
			// with that empty message.
			default:
			}

			// エラーを表示
            activity.errorDialog = new AlertDialog.Builder(activity)
                    .setCancelable(true)
                    .setTitle(context.getString(R.string.auth_err_title))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
		}
	}
}
