package jp.jalnoren.familysmile.appwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.R;
import support.DeviceUtils;

/**
 * 子供が開いてよい端末設定だけを並べる設定メニュー。保護者はログインすると全ての設定を開ける。
 */
public class DeviceSettingsActivity extends Activity
		implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * 設定キーと、開く設定画面のアクションの対応表
	 */
	public static final Map<String, String> settingKeyActions = new LinkedHashMap<String, String>();

	static {
		settingKeyActions.put("wifi", Settings.ACTION_WIFI_SETTINGS);
		settingKeyActions.put("bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS);
		settingKeyActions.put("display", Settings.ACTION_DISPLAY_SETTINGS);
		settingKeyActions.put("sound", Settings.ACTION_SOUND_SETTINGS);
		settingKeyActions.put("locale", Settings.ACTION_LOCALE_SETTINGS);
	}

	ProgressDialog progressDialog;
	AlertDialog loginDialog;
	private AlertDialog dialog;
	private ArrayList<String> keys;
	private DreamAndHomeReceiver homeReceiver;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.device_settings);
		setupSettingList();
		findViewById(R.id.button_login).setOnClickListener(this);

		// ホームキーで閉じる
		homeReceiver = new DreamAndHomeReceiver(this, 1);
		registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	private void setupSettingList() {
		keys = getIntent().getStringArrayListExtra("EXTRA_AVAILABLE_SETTING_KEYS");
		if (keys == null) {
			keys = new ArrayList<String>();
		}

		// 表示名は解決先の設定画面から取得する
		final PackageManager pm = getPackageManager();
		final ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
		for (String key : keys) {
			final ResolveInfo info = pm.resolveActivity(
					new Intent(settingKeyActions.get(key)), PackageManager.MATCH_DEFAULT_ONLY);
			labels.add(info != null ? info.loadLabel(pm) : key);
		}

		final ListView list = (ListView) findViewById(R.id.setting_list);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// 選ばれた設定画面の表示を一度だけ黙認させる
		if (DeviceUtils.hasRealTasksPermission(getApplicationContext())) {
			AppFilteringService.requestRescan();
		} else {
			FSAccessibilityService.requestUnblock();
		}
		try {
			startActivity(new Intent(settingKeyActions.get(keys.get(position))));
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 保護者ログインのダイアログを表示
	 */
	@Override
	public final void onClick(final View v) {
		final View content = getLayoutInflater().inflate(R.layout.device_settings_login, null);
		final EditText temporaryField = (EditText) content.findViewById(R.id.password_temporary);
		final EditText idField = (EditText) content.findViewById(R.id.admin_id);
		final EditText passwordField = (EditText) content.findViewById(R.id.admin_password);

		if (AccountStore.getInstance().getAdminId().length() == 0) {
			idField.setVisibility(View.GONE);
			passwordField.setVisibility(View.GONE);
		} else {
			temporaryField.setVisibility(View.GONE);
		}

		loginDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setView(content)
				.setPositiveButton(android.R.string.ok,
						new AdminLoginClickListener(this, temporaryField, idField, passwordField))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		loginDialog.show();
	}

	static void showErrorMessage(final DeviceSettingsActivity activity, final String message) {
		activity.dialog = new AlertDialog.Builder(activity)
				.setCancelable(false)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new GuideDialogClickListener(activity, 1))
				.show();
	}

	/**
	 * エラー表示を閉じたらログインをやり直させる
	 */
	final void handleDialogClick() {
		loginDialog.show();
	}

	@Override
	protected final void onResume() {
		super.onResume();

		FSAccessibilityService.clearRestartPending();
		FSAccessibilityService.clearBlockActive();
	}

	@Override
	protected final void onNewIntent(final Intent intent) {
		if ("jp.jalnoren.familysmile.ACTION_NOTIFY_INITIALIZATION".equals(intent.getAction())) {
			dialog = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(R.string.subscribe_msg_title_unreg_succeeded)
					.setMessage(R.string.subscribe_msg_unreg_succeeded)
					.setPositiveButton(android.R.string.ok, new FinishDeviceSettingsListener(this))
					.show();
		} else {
			setIntent(intent);
			setupSettingList();
		}
	}

	@Override
	protected final void onDestroy() {
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
		if (loginDialog != null) {
			loginDialog.dismiss();
			loginDialog = null;
		}
		unregisterReceiver(homeReceiver);

		super.onDestroy();
	}
}
