package jp.jalnoren.familysmile.appwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import jp.jalnoren.familysmile.R;
import support.DeviceUtils;

/**
 * Guide activity that introduce the data saver exception for this app.<br>
 *
 */
public class DataSaverGuideActivity extends Activity {
	private AlertDialog dialog;
	private RecentAppsCloseReceiver receiver;

	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 1) {
			if (!DeviceUtils.isDataSaverActive(getApplicationContext())) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.data_saver_guide);
		setFinishOnTouchOutside(false);

		findViewById(R.id.button_ok).setOnClickListener(
				new GuideButtonClickListener(this, 3));

		receiver = new RecentAppsCloseReceiver(this);
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	@Override
	protected final void onDestroy() {
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected final void onNewIntent(final Intent intent) {
		final String action = intent.getAction();

		if ("jp.jalnoren.familysmile.ACTION_NOTIFY_INITIALIZATION".equals(action)) {
			dialog = new AlertDialog.Builder(DataSaverGuideActivity.this)
			.setCancelable(false)
			.setTitle(R.string.subscribe_msg_title_unreg_succeeded)
			.setMessage(R.string.subscribe_msg_unreg_succeeded)
			.setPositiveButton(android.R.string.ok, new FinishOnClickListener(this, 1))
			.show();
		}
	}
}
