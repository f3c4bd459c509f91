package jp.jalnoren.familysmile.appwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.R;

/**
 * アプリ制御サービス 要注意アプリの警告 活動クラス
 */
public class AppWatchWarnActivity extends Activity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intent = getIntent();
		setupWarnView();

		// ホームキーで閉じる
		homeKeyReceiver = new HomeKeyReceiver(this);
		registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	private void setupWarnView() {
		setContentView(R.layout.warn_app);

		// 保護者と連携している場合のみ解除要求できる
		findViewById(R.id.button_request).setVisibility(
				AccountStore.getInstance().getAccountId().equals("") ? View.GONE : View.VISIBLE);
		findViewById(R.id.button_request).setOnClickListener(new ReleaseDialogClickListener(this));
		findViewById(R.id.button_continue).setOnClickListener(new AlarmGuideClickListener(this, 1));
		findViewById(R.id.message_warn_dialog_link).setOnClickListener(new GuideButtonClickListener(this, 2));
		((CompoundButton)findViewById(R.id.check_warn_stop)).setOnCheckedChangeListener(new WarnStatusToggleListener(this));

		new AppListLoaderTask(this, 1).execute(new String[] { intent.getStringExtra("pkg") });
	}

	final void showRequestFinished(String pkg) {
		((TextView)findViewById(R.id.message_warn)).setText(R.string.release_request_app_message_finish_title);
		findViewById(R.id.button_request).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		final Intent i = new Intent(Intent.ACTION_MAIN);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
		finish();
	}

	@Override
	protected final void onNewIntent(final Intent newIntent) {
		if ("jp.jalnoren.familysmile.ACTION_NOTIFY_INITIALIZATION".equals(newIntent.getAction())) {
			alertDialog = new AlertDialog.Builder(AppWatchWarnActivity.this)
					.setCancelable(false)
					.setTitle(R.string.subscribe_msg_title_unreg_succeeded)
					.setMessage(R.string.subscribe_msg_unreg_succeeded)
					.setPositiveButton(android.R.string.ok, new ExitOnClickListener(this, 0))
					.show();
		} else {
			intent = newIntent;
			setupWarnView();
		}
	}

	@Override
	protected final void onStop() {
		super.onStop();

		if (stopDialog != null && stopDialog.isShowing()) {
			stopDialog.cancel();
			stopDialog = null;
		}
	}

	@Override
	protected final void onDestroy() {
		if (alertDialog != null) {
			alertDialog.cancel();
			alertDialog = null;
		}
		unregisterReceiver(homeKeyReceiver);

		super.onDestroy();
	}

	Intent intent;
	AlertDialog alertDialog;
	AlertDialog detailDialog;
	AlertDialog stopDialog;
	ProgressDialog progressDialog;
	private HomeKeyReceiver homeKeyReceiver;
}
