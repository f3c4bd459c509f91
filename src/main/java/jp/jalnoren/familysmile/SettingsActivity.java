/*
 * Settings screen built from preference XML and kept in step with AppSettings. buildPreferences
 * inflates the main hierarchy, hides or relabels entries by API level and screen size, fills
 * summaries, and registers this activity as click and change listener. onPreferenceChange updates
 * summaries; on API 24 and later it also writes values through DeviceUtils and reloads
 * AppSettings. On API 35 and later the auto-reset entry swaps the screen in place for a
 * sub-screen, and back returns to the main list by rebuilding it. A change in large-screen state
 * rebuilds everything, and the version and serial rows can be copied to the clipboard.
 */
package jp.jalnoren.familysmile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import support.DeviceUtils;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    /**
     * These fields are assigned outside the shown methods; onDestroy dismisses and clears
     * whichever is non-null.
     */
    ProgressDialog progressDialog;
    AlertDialog alertDialog;
    /**
     * True from onCreate until the first onPause or onUserLeaveHint, whichever reloads AppSettings
     * first.
     */
    private boolean pendingSave;
    /**
     * Large-screen state at the last check, so onConfigurationChanged rebuilds only when it flips.
     */
    private boolean lastLayoutWide;

    /**
     * Inflates R.xml.prefs and configures each entry. It may be called again: when a screen
     * already exists, such as the auto-reset sub-screen, that screen is emptied and AppSettings
     * reloaded first, so checkboxes and summaries start from current settings.
     */
    private void buildPreferences() {
        PreferenceScreen rootPref = getPreferenceScreen();
        if(rootPref != null) {
            // Without removeAll, addPreferencesFromResource would add the new entries to the
            // existing screen alongside the old ones.
            rootPref.removeAll();
            AppSettings.getInstance().loadPreferences();

            final TextView title = (TextView) findViewById(R.id.title);
            title.setText(R.string.pref_title);
        }

        addPreferencesFromResource(R.xml.prefs);

        // 画面の向き
        Preference prefOrientation = findPreference("orientation");
        // On API S_V2 and later with a large-screen layout the orientation choice is removed;
        // otherwise its summary shows the label for the stored value.
        if(Build.VERSION_CODES.S_V2 <= Build.VERSION.SDK_INT && DeviceUtils.hasLargeScreenLayout(getApplicationContext())) {
            prefOrientation.getParent().removePreference(prefOrientation);
        }
        else {
            prefOrientation.setOnPreferenceChangeListener(this);
            prefOrientation.setSummary(findOrientationLabel(AppSettings.getInstance().getOrientation()));
        }

        final String startPageUrl = getIntent().getStringExtra("url");

        // ホームページ
        SetHomepagePreference prefHomepage = (SetHomepagePreference) findPreference("homepage");
        prefHomepage.setOnPreferenceChangeListener(this);
        prefHomepage.setText(AppSettings.getInstance().getHomepage());
        prefHomepage.setSummary(AppSettings.getInstance().getHomepage());
        // The homepage preference gets the start page URL only when its scheme is accepted;
        // anything else is passed as an empty string.
        prefHomepage.setUrl(!FamilySmile.hasSafeScheme(startPageUrl) ? "" : startPageUrl);

        // 閲覧履歴を保存する
        final CheckBoxPreference prefRemember = (CheckBoxPreference) findPreference("remember_history");
        prefRemember.setOnPreferenceChangeListener(this);

        // ダウンロードをクリアする
        final Preference prefDownloadClear = findPreference("downloads_clear");
        // From API 29 the download-clear entry is removed, and the reset entry gets a different
        // summary.
        if(DeviceUtils.isApi29OrLater()) {
            prefDownloadClear.getParent().removePreference(prefDownloadClear);
        }

        // サービス設定を初期化する
        final Preference prefReset = findPreference("reset");
        if(DeviceUtils.isApi29OrLater()) {
            prefReset.setSummary(R.string.pref_reset_summary_10);
        }

        // 自動リセット設定
        final Preference prefAutoResetMenu = findPreference("autoreset");
        prefAutoResetMenu.setSummary(getString(AppSettings.getInstance().isAutoResetEnable() ? R.string.enabled : R.string.disabled));

        // On API 35 and later the auto-reset row is a plain item whose click opens the sub-screen
        // through onPreferenceClick. Below that, its sub-settings are inflated as part of
        // R.xml.prefs and are wired here, mirroring the setup in onPreferenceClick.
        if(DeviceUtils.isApi35OrLater()) {
            prefAutoResetMenu.setOnPreferenceClickListener(this);
        }
        else {
            // 自動リセット設定-有効無効設定
            CheckBoxPreference prefAutoReset = (CheckBoxPreference) findPreference("autoreset_enable");
            prefAutoReset.setOnPreferenceChangeListener(this);
            prefAutoReset.setChecked(AppSettings.getInstance().isAutoResetEnable());

            // 終了時にサービス設定を自動で初期化する
            final CheckBoxPreference prefIdleReset = (CheckBoxPreference) findPreference("autoreset_onclose");
            prefIdleReset.setOnPreferenceChangeListener(this);
            prefIdleReset.setChecked(AppSettings.getInstance().isAutoResetOnClose());

            // 自動リセット設定-時間設定
            Preference prefAutoResetIdleDelay = findPreference("autoreset_idle_delay");
            prefAutoResetIdleDelay.setOnPreferenceChangeListener(this);

            // The stored delay is turned into a decimal string so it can match an entry of the
            // values array; a value with no match gives an empty summary.
            prefAutoResetIdleDelay.setSummary(findAutoResetDelayLabel(String.valueOf(AppSettings.getInstance().getAutoResetIdleDelay())));
        }

        FamilySmile app = (FamilySmile) getApplicationContext();

        // バージョン
        final Preference prefVersion = findPreference("version");
        prefVersion.setSummary(app.getAppVersion());

        // シリアルキー
        final Preference prefSerial = findPreference("serial_no");
        prefSerial.setSummary(formatSerialNumber());

        // プライバシーポリシー
        final Preference prefPrivacy = findPreference("privacy_policy");
        Uri privacyUri =
                Uri.parse("https://www.policy.example/app-policy/android/app-policy-abst-SafetyFilter-1.1.html");
        prefPrivacy.setIntent(new Intent("jp.jalnoren.familysmile.NEW_WINDOW", privacyUri, app,
                MainActivity.class));

        final String accountId = AccountStore.getInstance().getAccountId();
        // With an empty account id the filtering entry stays as inflated. Otherwise it is enabled
        // and opens the URL from UrlStore.getStatusUrl(2) in MainActivity via the NEW_WINDOW
        // action.
        if(!accountId.equals("")) {
            // フィルタリング状態へのリンク設定(登録済みの場合のみ)
            final Preference prefFiltering = findPreference("filtering");
            prefFiltering.setEnabled(true);
            prefFiltering.setSummary(R.string.pref_filtering_enable_summary);

            Intent filteringIntent =
                    new Intent("jp.jalnoren.familysmile.NEW_WINDOW", Uri.parse(UrlStore.getInstance()
                            .getStatusUrl(2)), app, MainActivity.class);
            prefFiltering.setIntent(filteringIntent);
        }

        // 送信設定
        final Preference prefSync = findPreference("sync_settings");
        prefSync.setOnPreferenceClickListener(this);

        // 解約
        final Preference prefCancellation = findPreference("cancellation");
        // Cancellation is not handled here; its intent sends MainActivity the ISSUBSCRIBER action
        // with sequence "unreg_start".
        Intent subsIntent =
                new Intent("jp.jalnoren.familysmile.ISSUBSCRIBER", null, getApplicationContext(),
                        MainActivity.class);
        subsIntent.putExtra("sequence", "unreg_start");
        prefCancellation.setIntent(subsIntent);

        final ListView listView = getListView();

        // From API 28, copying is offered through a long-click listener. Older versions use the
        // context menu handled by onCreateContextMenu and onContextItemSelected.
        if(Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            listView.setOnItemLongClickListener(new CopyItemLongClickListener(this, listView));
        }
        else {
            registerForContextMenu(listView);
        }
    }

    /**
     * Groups a 20-character affiliate key into five blocks of four joined by " - ". For example,
     * "ABCDEFGHIJKLMNOPQRST" becomes "ABCD - EFGH - IJKL - MNOP - QRST". A null key, or a key of
     * any other length, gives an empty string.
     */
    static String formatSerialNumber() {
        String serialNo = AccountStore.getInstance().getAffiliateKey();

        final StringBuilder result = new StringBuilder();
        if(serialNo != null && serialNo.length() == 20) {
            int offset = 0;
            int length = 4;
            for(int i = 0; i < 5; i++) {
                // length is the exclusive end index of the substring, always offset + 4, so the
                // blocks run 0-4, 4-8 and so on up to 16-20.
                result.append(serialNo.substring(offset, length));
                if(i != 4) {
                    result.append(" - ");
                }
                offset += 4;
                length += 4;
            }
        }

        return result.toString();
    }

    @SuppressWarnings("deprecation")
    private CharSequence findAutoResetDelayLabel(final String key) {
        final CharSequence[] autoResetIdleDelayLabels =
                getResources().getTextArray(R.array.pref_autoreset_idle_delay);
        final CharSequence[] autoResetIdleDelayValues =
                getResources().getTextArray(R.array.pref_autoreset_idle_delay_values);

        if(autoResetIdleDelayLabels.length != autoResetIdleDelayValues.length) {
            return "";
        }

        for(int i = 0; i < autoResetIdleDelayValues.length; i++) {
            if(key.equals(autoResetIdleDelayValues[i])) {
                return autoResetIdleDelayLabels[i];
            }
        }
        return "";
    }

    @SuppressWarnings("deprecation")
    private CharSequence findOrientationLabel(final String key) {
        final CharSequence[] labels = getResources().getTextArray(R.array.pref_orientation);
        final CharSequence[] values = getResources().getTextArray(R.array.pref_orientation_values);

        if(labels.length != values.length) {
            return "";
        }

        for(int i = 0; i < values.length; i++) {
            if(key.equals(values[i])) {
                return labels[i];
            }
        }
        return "";
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean wide = DeviceUtils.hasLargeScreenLayout(getApplicationContext());
        // Only a flip in large-screen state, such as a window resize across that threshold,
        // rebuilds the screen; other configuration changes keep it as is.
        if(lastLayoutWide != wide) {
            lastLayoutWide = wide;

            if(Build.VERSION_CODES.S_V2 <= Build.VERSION.SDK_INT) {
                if(DeviceUtils.hasLargeScreenLayout(getApplicationContext())) {
                    // 向き-縦横切替ダイアログが表時に幅広レイアウトに切替わった場合、ダイアログを閉じる
                    final ListPreference prefOrientation = (ListPreference) findPreference("orientation");
                    // The orientation entry is dropped from large-screen layouts on these
                    // versions, so its open dialog is closed before the screen is replaced.
                    if(prefOrientation != null && prefOrientation.getDialog() != null && prefOrientation.getDialog().isShowing()) {
                        prefOrientation.getDialog().dismiss();
                    }
                }
            }

            // With the screen cleared, buildPreferences finds no root and inflates a fresh
            // hierarchy instead of emptying the current one; this also leaves an open auto-reset
            // sub-screen for the main list.
            setPreferenceScreen(null);
            buildPreferences();
        }
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {

        if("orientation".equals(preference.getKey())) { // 画面の向き
            final String newOrientation = (String) newValue;
            preference.setSummary(findOrientationLabel(newOrientation));
            if(DeviceUtils.isApi24OrLater()) {
                DeviceUtils.putPrefString(getApplicationContext(), "orientation", newOrientation);
                AppSettings.getInstance().loadPreferences();
            }
            return true;
        }
        else if("homepage".equals(preference.getKey())) { // ホームページ
            final String newHomepage = (String) newValue;
            preference.setSummary(newHomepage);
            ((EditTextPreference) preference).setText(newHomepage);
            if(DeviceUtils.isApi24OrLater()) {
                DeviceUtils.putPrefString(getApplicationContext(), "homepage", newHomepage);
                AppSettings.getInstance().loadPreferences();
            }
            return true;
        }
        else if("remember_history".equals(preference.getKey())) { // 閲覧履歴を保存する
            final CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            final Boolean isEnabled = (Boolean) newValue;
            checkbox.setChecked(isEnabled);
            if(DeviceUtils.isApi24OrLater()) {
                DeviceUtils.putPrefBoolean(getApplicationContext(), "remember_history", isEnabled);
                AppSettings.getInstance().loadPreferences();
            }
            return true;
        }
        else if("autoreset_enable".equals(preference.getKey())) { // 自動リセットー有効無効設定
            // The auto-reset menu row's summary mirrors this checkbox; it is skipped when the
            // current hierarchy lacks that row, and invalidateViews redraws the visible rows so
            // the new summary shows.
            final Preference prefAutoResetMenu = findPreference("autoreset");
            if(prefAutoResetMenu != null) {
                prefAutoResetMenu.setSummary(getString(((Boolean)newValue).booleanValue() ? R.string.enabled : R.string.disabled));
                getListView().invalidateViews();
            }

            if(DeviceUtils.isApi24OrLater()) {
                // The same value is written under both the "autoreset" and "autoreset_enable"
                // keys.
                DeviceUtils.putPrefBoolean(getApplicationContext(), "autoreset",
                        (Boolean) newValue);
                DeviceUtils.putPrefBoolean(getApplicationContext(), "autoreset_enable",
                        (Boolean) newValue);
                AppSettings.getInstance().loadPreferences();
            }

            return true;
        }
        else if("autoreset_onclose".equals(preference.getKey())) { // 終了時にサービス設定を自動で初期化する
            if(DeviceUtils.isApi24OrLater()) {
                DeviceUtils.putPrefBoolean(getApplicationContext(), "autoreset_onclose",
                        (Boolean) newValue);
                AppSettings.getInstance().loadPreferences();
            }
            return true;
        }
        else if("autoreset_idle_delay".equals(preference.getKey())) { // 自動リセットー時間設定
            String newDelay = (String) newValue;
            preference.setSummary(findAutoResetDelayLabel(newDelay));

            if(DeviceUtils.isApi24OrLater()) {
                DeviceUtils.putPrefString(getApplicationContext(), "autoreset_idle_delay",
                        newDelay);
                AppSettings.getInstance().loadPreferences();
            }
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        final String pk = preference.getKey();

        if("autoreset".equals(pk)) {
            // Replaces the main list in place with R.xml.prefs_auto_reset; onBackPressed detects
            // this state by the presence of "autoreset_enable".
            PreferenceScreen rootPref = getPreferenceScreen();
            if(rootPref != null) {
                rootPref.removeAll();
                AppSettings.getInstance().loadPreferences();

                final TextView title = (TextView) findViewById(R.id.title);
                title.setText(R.string.pref_autoreset);
            }

            addPreferencesFromResource(R.xml.prefs_auto_reset);

            final CheckBoxPreference prefAutoReset = (CheckBoxPreference) findPreference("autoreset_enable");
            prefAutoReset.setOnPreferenceChangeListener(this);
            prefAutoReset.setChecked(AppSettings.getInstance().isAutoResetEnable());

            final CheckBoxPreference prefIdleReset = (CheckBoxPreference) findPreference("autoreset_onclose");
            prefIdleReset.setOnPreferenceChangeListener(this);
            prefIdleReset.setChecked(AppSettings.getInstance().isAutoResetOnClose());

            final Preference prefAutoResetIdleDelay = findPreference("autoreset_idle_delay");
            prefAutoResetIdleDelay.setOnPreferenceChangeListener(this);

            prefAutoResetIdleDelay.setSummary(findAutoResetDelayLabel(String.valueOf(AppSettings.getInstance().getAutoResetIdleDelay())));
            return true;
        }
        else if("sync_settings".equals(pk)) {
            // While the account is stopped, the click is consumed without syncing.
            if(AccountStore.getInstance().isStopped()) {
                return true;
            }

            new SettingsSyncTask(SettingsActivity.this).execute(new Void[0]);
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only from API 35 does the activity use the custom settings layout and its title view;
        // buildPreferences touches that title only when rebuilding an existing screen.
        if(DeviceUtils.isApi35OrLater()) {
            setContentView(R.layout.settings);

            final TextView title = (TextView) findViewById(R.id.title);
            title.setText(R.string.pref_title);
        }

        lastLayoutWide = DeviceUtils.hasLargeScreenLayout(getApplicationContext());
        // Arms the one-time AppSettings reload done by onPause or onUserLeaveHint.
        pendingSave = true;

        buildPreferences();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The context-menu position indexes the list adapter, whose items are Preferences.
        Preference pref = (Preference) getListView().getAdapter().getItem(adapterMenuInfo.position);
        final String key = pref.getKey();

        final int titleResId;
        if("version".equals(key)) {
            getMenuInflater().inflate(R.menu.settings_context, menu);
            titleResId = R.string.version;
        }
        else if("serial_no".equals(key)) {
            getMenuInflater().inflate(R.menu.settings_context, menu);
            titleResId = R.string.pref_serial_key;
        }
        else {
            return;
        }

        menu.setHeaderTitle(titleResId);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        // Dialogs still referenced are dismissed so they do not outlive the destroyed activity's
        // window.
        if(alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected final void onPause() {
        super.onPause();

        if(pendingSave) {
            AppSettings.getInstance().loadPreferences();
            pendingSave = false;
        }
    }

    @Override
    public final void onBackPressed() {

        // On API 35 and later, the presence of "autoreset_enable" means the auto-reset sub-screen
        // is showing, so back rebuilds the main list instead of leaving. Below API 35 back leaves
        // the activity directly.
        if(DeviceUtils.isApi35OrLater()) {
            if(findPreference("autoreset_enable") != null) {
                buildPreferences();
            }
            else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onUserInteraction() {
        try {
            PageLoadManager.getInstance().cancelIdleTimer();
        }
        catch(IllegalStateException e) {
            Log.e("NS_FamilySmile", "unexpected error.", e);
        }
    }

    @Override
    protected final void onUserLeaveHint() {
        // Android calls this before onPause when the user leaves, so the reload happens here and
        // the following onPause skips it.
        if(pendingSave) {
            AppSettings.getInstance().loadPreferences();
            pendingSave = false;
        }

        try {
            ((FamilySmile) getApplication()).setUserLeaving(true);
        }
        catch(IllegalStateException ignore) {
        }
    }

    @Override
    public final boolean onContextItemSelected(final MenuItem item) {
        switch(item.getItemId()) {
            case R.id.settings_menu_copy:
                AdapterView.AdapterContextMenuInfo adapterMenuInfo =
                        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                Preference pref = (Preference) getListView().getAdapter().getItem(
                        adapterMenuInfo.position);
                final String key = pref.getKey();

                String clipboardText = null;
                if("version".equals(key)) {
                    FamilySmile application = (FamilySmile) getApplicationContext();
                    clipboardText = application.getAppVersion();
                    DeviceUtils.copyToClipboard(SettingsActivity.this, clipboardText);
                }
                else if("serial_no".equals(key)) {
                    clipboardText = formatSerialNumber();
                    DeviceUtils.copyToClipboard(SettingsActivity.this, clipboardText);
                }

                final Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.settings_msg_copy), Toast.LENGTH_SHORT);
                toast.show();
                return true;
        }
        return super.onContextItemSelected(item);
    }
}
