/*
 * Background task with two flows chosen by the option argument. Mode 0 checks purchase status,
 * then routes the main activity by contract status and by the string passed as observerCallback:
 * to the purchase, registration or cancellation sites, a location-consent screen, or a new mode-1
 * task. Any other mode logs in with the PurchaseStatus passed as observerCallback, then registers
 * line management with the returned token, publishing progress 1 and 2. doInBackground returns a
 * Pair of a DeviceRegistrationResult and the responses, and onPostExecute casts it back by mode
 * and shows dialogs whose listeners receive this task.
 */
package jp.jalnoren.familysmile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Pair;

import app.filter.FilterKind;
import app.filter.FilterState;
import app.filter.RegistrationRequest;
import app.filter.ServerInfo;
import app.filter.SettingsClient;
import api.LoginClient;
import api.LoginRequest;
import api.PurchaseStatus;
import api.PurchaseStatusRequest;
import filter.model.HttpResult;

final class SubscribeAuthTask extends AsyncTask<Void, Integer, Object> {

	
	/**
	 * Clears all app data before showing a non-cancelable alert; its OK button uses
	 * ButtonClickListener kind 3, which reopens the start page and finishes the activity.
	 */
	private void showAlert(int title1, int msg1){
		
			((FamilySmile) activity.getApplication()).clearAllData();
			activity.unregisteredDialog = new AlertDialog.Builder(activity) 
			.setCancelable(false)
			.setTitle(title1)
			.setMessage(msg1)
			.setPositiveButton(android.R.string.ok, new ButtonClickListener(3, this))
			.show();
		
	}
	
    final MainActivity activity;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; its max is 1 in mode 0 and 2
     * otherwise, matching the progress steps each mode publishes.
     */
    private ProgressDialog progressDialog;
    /**
     * 0 selects the purchase check; any other value selects the login and registration flow.
     */
    public final int mode;
    /**
     * Holds a page-type String or null in mode 0 and must be a PurchaseStatus in the other mode.
     */
    Object observerCallback;
    // 以下、メイン処理の引数
    String termId;
    // ログインで得た利用者情報とシリアル番号 (ResetConfirmListenerで保存する)
    UserInfo userInfo;
    /**
     * Set from the login response's token; userInfo and serialNo both stay null when login fails
     * or is never attempted.
     */
    String serialNo;

    /**
     * コンストラクタ.
     * @param mainActivity
     * @param termId
     * @param observerCallback
     */
    public SubscribeAuthTask(MainActivity mainActivity, String termId, Object observerCallback, int option) {
    	super();
    	mode = option;
        this.activity = mainActivity;
        this.termId = termId;
        this.observerCallback = observerCallback;
    }

    @Override
    protected void onPreExecute() {
      switch (mode) {
        case 0:
          Context resources = activity;
          // Passing false, false makes the dialog determinate and not cancelable, so back cannot
          // dismiss it while requests run.
          progressDialog = ProgressDialog.show(resources, resources.getString(R.string.app_name),
              resources.getString(R.string.msg_subscribing), false, false);
          progressDialog.setMax(1);
          break;

        default:
          Context context = activity;

          // Cancels the initialization notification by tag and id before the authenticating dialog
          // appears.
          NotificationManagerCompat.from(context.getApplicationContext())
                  .cancel("INITIALIZATION_NOTIFICATION_TAG",
                          R.string.notification_initialization);

          progressDialog = ProgressDialog.show(context, context.getString(R.string.app_name),
                  context.getString(R.string.msg_authenticating), false, false);
          progressDialog.setMax(2);
          break;
      }
    }

    @Override
    protected Object doInBackground(Void... params) {
      // 変数宣言
      DeviceRegistrationResult authResult = DeviceRegistrationResult.SUCCEEDED;

      // 引数
      final String termId = this.termId;
      final MainActivity activity = this.activity;

      switch (mode) {
        case 0:
          // An empty PurchaseStatus is returned so that onPostExecute always gets a non-null
          // second value to store.
          if (!activity.networkAvailable) {
            return Pair.create(DeviceRegistrationResult.ERROR_NETWORK, new PurchaseStatus());
          }

          PurchaseStatusRequest req = new PurchaseStatusRequest();
          req.termId = termId;

          // 購入確認
          PurchaseStatus res = ((FamilySmile) activity.getApplication()).checkPurchase(req);
          // Success needs all of: transport success, HTTP 200, purchased, resultCode 0 and
          // contractStatus not -1. Any failure gives ERROR_BILLING, and res is still returned.
          if (res.success && 200 == res.responseCode && res.purchased && 0 == res.resultCode
              && -1 != res.contractStatus) {
            // 正常終了
            // 進捗表示
            publishProgress(1);
          } else {
            // 返り値
            authResult = DeviceRegistrationResult.ERROR_BILLING;
          }

          return Pair.create(authResult, res);
        default:
          // Slot 0 holds the login result and slot 1 the management result; slot 1 stays null
          // whenever registration is not reached.
          HttpResult[] responses = new HttpResult[2];

          // pre
          FamilySmile app = ((FamilySmile) activity.getApplication());
          LoginRequest req2;
          req2 = new LoginRequest();
          // 引数
          req2.termId = termId;
          // 購入情報
          PurchaseStatus status = (PurchaseStatus) observerCallback;
          // Purchase data comes from the mode-0 PurchaseStatus that onPostExecute passes in as
          // activity.locationRequest.
          req2.purchaseData = status.purchaseData;
          req2.signature = status.signature;
          req2.productId = status.productId;
          // 解約種別
          req2.cancelType = status.cancelType;

          if (activity.networkAvailable) { // ログイン
            SettingsClient t = new LoginClient(UrlStore.getInstance().getUrl(3/*ログイン*/), FilterKind.LOGIN);
            req2.deviceId = AccountStore.getInstance().getDeviceId();
            FilterState res2 = (FilterState) t.send(req2);
            responses[0] = res2;
            // A failed login returns at once: 503 maps to ERROR_UNDER_MAINTENANCE and any other
            // failure to ERROR_LOGIN.
            if (!(res2.success && 200 == res2.responseCode)) {
              if (503 == res2.responseCode) {
                authResult = DeviceRegistrationResult.ERROR_UNDER_MAINTENANCE;
                return Pair.create(authResult, responses);
              } else {
                authResult = DeviceRegistrationResult.ERROR_LOGIN;
                return Pair.create(authResult, responses);
              }
            }
            // ログイン成功
            userInfo = new UserInfo();
            userInfo.userId = termId;
            // The same token is stored as serialNo and used as the credential for
            // registerManagement below.
            serialNo = ((ServerInfo) res2.settings).token;

            // 進捗表示
            publishProgress(1);

            // 回線管理
            RegistrationRequest req3 = new RegistrationRequest();
            req3.termId = termId;
            req3.contractCode = status.contractCode;
            req3.contractStatus = String.valueOf(status.contractStatus);
            // flag is "1" when the activity is already initialized, otherwise "0".
            req3.flag = activity.initialized ? "1" : "0";

            // Network is checked again before the second request; if it is gone, control falls to
            // the ERROR_NETWORK return with only slot 0 filled.
            if (activity.networkAvailable) { // 回線管理
              HttpResult res3 = app.registerManagement(req3, ((ServerInfo) res2.settings).token);
              responses[1] = res3;
              if (res3.success && 200 == res3.responseCode) {
                // 進捗表示
                publishProgress(2);
              } else {
                // A 503 returns ERROR_UNDER_MAINTENANCE; any other failure becomes
                // ERROR_MANAGEMENT and reaches the shared return with slot 1 set.
                if (503 == res3.responseCode) {
                  authResult = DeviceRegistrationResult.ERROR_UNDER_MAINTENANCE;
                  return Pair.create(authResult, responses);
                } else {
                  authResult = DeviceRegistrationResult.ERROR_MANAGEMENT;
                }
              }
              return Pair.create(authResult, responses);
            }
          }
          // Reached when the network is unavailable either before login or before registration.
          return Pair.create(DeviceRegistrationResult.ERROR_NETWORK, responses);
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      // Both modes do the same thing: progress is set only while the dialog is still showing.
      switch (mode) {
        case 0:
          if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.setProgress(values[0]);
          }
          break;
        default:
          if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.setProgress(values[0]);
          }
          break;
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object result) {
      MainActivity activity = this.activity;
      switch (mode) {
        case 0:
          if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          // 返り値
          Pair<DeviceRegistrationResult, PurchaseStatus> result1 = (Pair<DeviceRegistrationResult, PurchaseStatus>) result;
          PurchaseStatus response = result1.second;
          // locationRequest keeps the PurchaseStatus for the steps below: contract status checks,
          // lineInfo saving, and the argument of the mode-1 task.
          activity.locationRequest = response;

          switch (result1.first) {
            case SUCCEEDED:
              String type = (String) observerCallback;
              String url;
              // A null observerCallback means no page type was given, so the route depends only on
              // contractStatus.
              if (null == type) { // パラメータ無し
                String termId = this.termId;
                // ------ 購入サイトへ遷移 ------ //
                if (activity.locationRequest.contractStatus == 10) { // 未契約の場合
                  // For example, termId "T1" with mode 2 gives getUrl(7) +
                  // "?term_id=T1&carrier=1", opened as the start page of a cleared tab.
                  url = UrlStore.getInstance().getUrl(7/*購入サイト*/) + "?term_id=" + termId;
                  if (UrlStore.getInstance().getMode() == 2) {
                    url += "&carrier=1";
                  }
                  activity.clearToNewTab();
                  activity.openStartPage(url, false);
                } else { // 契約済みの場合
                  // Otherwise all tabs are closed and the contract status is stored before either
                  // the consent screen or a new mode-1 task.
                  activity.tabManager.closeAll();
                  MainActivity.updateTabBar(activity);
                  // 自動設定情報に設定状態を保存
                  AccountStore.getInstance().setContractStatus(
                      String.valueOf(activity.locationRequest.contractStatus));
                  FamilySmile appState =
                      ((FamilySmile) activity.getApplication());
                  // 次の処理へ遷移
                  if (1 == UrlStore.getInstance().getMode() && !
                      appState.isLocationAccepted()) {
                    // 位置情報利用同意チェック
                    // 契約番号を保存
                    activity.pendingUrl = termId;
                    // 位置情報利用同意画面へ遷移
                    Intent intent = new Intent(activity, AcceptLocationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The consent result comes back to the activity under request code 9;
                    // pendingUrl holds the term ID, not a URL, until then.
                    activity.startActivityForResult(intent, 9);
                  } else { // 位置情報利用同意待ちではないとき
                    // 自動設定許諾後の認証・契約・設定
                    new SubscribeAuthTask(activity, termId, activity.locationRequest, 1)
                        .execute(new Void[0]);
                  }
                }
                // ------ パラメータ有り ------ //
              } else {
                String termId = this.termId;
                // Each known type string leads to a site or a dialog; an unknown type returns
                // without doing anything.
                if (type.equals("regist_start")) { // 登録開始
                  if (activity.locationRequest.contractStatus == 10) { // 既に未契約の場合
                    showAlert(R.string.subscribe_msg_title_unreg, R.string.subscribe_msg_already_unreg);
                    return;
                  }
                  // 回線管理情報をプリファレンスに保存
                  if (!activity.locationRequest.lineInfo.equals("")) {
                    ((FamilySmile) activity.getApplication())
                        .saveLineInfo(activity.locationRequest.lineInfo/*回線管理情報*/, termId);
                  }
                  // Built like the purchase URL but from getUrl(8); lineInfo was saved above only
                  // when non-empty.
                  url = UrlStore.getInstance().getUrl(8/*登録・変更サイト*/) + "?term_id=" + termId;
                  if (UrlStore.getInstance().getMode() == 2) {
                    url += "&carrier=1";
                  }
                  // When the tab manager has room, the URL opens in a new tab and the method
                  // returns; when it is full, control falls through to loadUrlPlain below.
                  if (!activity.tabManager.isFull()) {
                    MainActivity.openTabPlain(activity, url);
                    activity.showTabView();
                    return;
                  }
                } else if (type.equals("regist_finish")) { // 登録完了
                  // 回線管理情報をプリファレンスに保存
                  ((FamilySmile) activity.getApplication())
                      .saveLineInfo(activity.locationRequest.lineInfo, termId);
                  // lineInfo is saved unconditionally here, and the OK button passes this task to
                  // DialogActionListener kind 1.
                  new AlertDialog.Builder(activity)
                      .setCancelable(false)
                      .setTitle(R.string.subscribe_msg_title_regist_succeeded)
                      .setMessage(R.string.subscribe_msg_regist_succeeded)
                      .setPositiveButton(android.R.string.ok,
                          new DialogActionListener(1, this)).show();
                  return;
                } else if (type.equals("unreg_start")) { // 未契約開始
                  if (activity.locationRequest.contractStatus == 10) {// 既に未契約の場合
                    showAlert(R.string.subscribe_msg_title_unreg, R.string.subscribe_msg_already_unreg);
                    return;
                  }
                  url = UrlStore.getInstance().getUrl(9/*解約サイト*/) + "?term_id=" + termId;
                  if (UrlStore.getInstance().getMode() == 2) {
                    url += "&carrier=1";
                  }
                  if (!activity.tabManager.isFull()) {
                    MainActivity.openTabPlain(activity, url);
                    activity.showTabView();
                    return;
                  }
                } else if (type.equals("unreg_finish")) { // 未契約完了
                    // Goes through showAlert, so all app data is cleared before the dialog
                    // appears.
                    showAlert(R.string.subscribe_msg_title_unreg_succeeded, R.string.subscribe_msg_unreg_succeeded);
                    return;
                } else {
                  return;
                }
                // Reached only by regist_start or unreg_start when the tab manager is full,
                // loading the URL without opening a new tab.
                MainActivity.loadUrlPlain(activity, url, false);
              }
              break;
            case ERROR_NETWORK:
              new AlertDialog.Builder(activity)
                  .setCancelable(true)
                  .setTitle(R.string.subscribe_msg_title_failed)
                  .setMessage(activity.getString(R.string.subscribe_msg_failed_network))
                  .setPositiveButton(android.R.string.ok,
                      new ClickHandler(2, this))
                  .show();
              break;
            // Billing failure offers retry with yes or exit with no, and both listeners receive
            // this task.
            case ERROR_BILLING:
              new AlertDialog.Builder(activity)
                  .setCancelable(true)
                  .setTitle(R.string.subscribe_msg_title_failed)
                  .setMessage(activity.getString(R.string.subscribe_cfm_failed_retry))
                  .setPositiveButton(android.R.string.yes,
                      new DialogClickListener(1, this))
                  .setNegativeButton(
                      android.R.string.no,
                      new ExitDialogClickListener(0, this))
                  .show();
              break;
            // Mode 0 only ever returns SUCCEEDED, ERROR_NETWORK or ERROR_BILLING, so this branch
            // shows nothing.
            default:
              break;
          }
          break;
        default:
          if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          // 返り値
          Pair<DeviceRegistrationResult, HttpResult[]> result2 = (Pair<DeviceRegistrationResult, HttpResult[]>) result;
          String message = "";
          // サービス開始登録
          if (DeviceRegistrationResult.SUCCEEDED != result2.first) {
            boolean retry = false;
            // Login and management failures offer retry or exit; network and maintenance failures
            // get only an OK button.
            switch (result2.first) {
              case ERROR_NETWORK:
                message = activity.getString(R.string.auth_msg_failed_network);
                break;
              case ERROR_UNDER_MAINTENANCE:
                message = activity.getString(R.string.auth_msg_failed_maintenance);
                break;
              case ERROR_LOGIN:
                message =
                    activity.getString(R.string.auth_cfm_failed_login);
                retry = true;
                break;
              case ERROR_MANAGEMENT:
                message =
                    activity.getString(R.string.auth_cfm_failed_management);
                retry = true;
                break;
              default:
                message = "";
                break;
            }

            (retry ? new AlertDialog.Builder(activity).setCancelable(true).setTitle(R.string.auth_msg_title_failed)
                .setMessage(message).setPositiveButton(android.R.string.yes,
                    new DialogClickListener(2, this))
                .setNegativeButton(android.R.string.no, new ExitDialogClickListener(1, this))
                : new AlertDialog.Builder(activity).setCancelable(true).setTitle(R.string.auth_msg_title_failed)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new ClickHandler(3, this)))
                        .show();
          } else { // SUCCEEDED
            // Both slots are non-null here, because SUCCEEDED is returned only after both requests
            // succeeded.
            FilterState loginResponse = (FilterState) result2.second[0];
            FilterState updateResponse = (FilterState) result2.second[1];
            activity.authDialog =
                new AlertDialog.Builder(activity).setCancelable(false)
                    .setTitle(R.string.auth_msg_title_succeeded)
                    .setMessage(R.string.auth_msg_succeeded)
                    .setPositiveButton(android.R.string.ok,
                        new ResetConfirmListener(this, loginResponse, updateResponse))
                    .show();
            // pendingUrl and locationRequest are cleared once authentication succeeds; the
            // dialog's listener keeps both responses.
            activity.pendingUrl = null;
            activity.locationRequest = null;
          }
          break;
      }
    }
  }
