package rules;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * アプリ監視で扱う設定画面・パッケージの一覧
 */
public final class WatchLists {

    /** 設定アプリ以外にも設定画面がある端末で、本アプリから開いた設定画面からの移動を止める画面(短縮クラス名) */
    public static final Set<String> blockedSettingsActivities = new HashSet<String>(Arrays.asList(
            ".Settings$SecuritySettingsActivity",
            ".Settings$DeviceAdminSettingsActivity",
            ".Settings$ManageApplicationsActivity",
            ".applications.InstalledAppDetails",
            ".Settings$AccessibilitySettingsActivity",
            ".Settings$UsageAccessSettingsActivity",
            ".Settings$DevelopmentSettingsActivity"));

    /** 上に加えて、新しい(ダッシュボード形式の)設定画面で止める画面 */
    public static final Set<String> extendedBlockedActivities = new HashSet<String>(Arrays.asList(
            ".Settings$NetworkDashboardActivity",
            ".Settings$ConnectedDeviceDashboardActivity",
            ".Settings$AppAndNotificationDashboardActivity",
            ".Settings$SecurityDashboardActivity",
            ".Settings$SystemDashboardActivity"));

    /** 権限の管理画面を持つパッケージ */
    public static final Set<String> permissionPackages = new HashSet<String>(Arrays.asList(
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller"));

    /** 設定画面の上に現れるポップアップのクラス */
    public static final Set<String> settingsPopupClasses = new HashSet<String>(Arrays.asList(
            "android.app.AlertDialog",
            "android.app.Dialog",
            "android.widget.PopupWindow$PopupDecorView"));

    /** 一時的に前面に現れるだけのパッケージ(通知領域、システムのダイアログ) */
    public static final Set<String> transientPackages = new HashSet<String>(Arrays.asList(
            "com.android.systemui",
            "android"));

    /** 一時的に前面に現れるだけのクラス(ソフトキーボード) */
    public static final Set<String> transientClasses = new HashSet<String>(Arrays.asList(
            "android.inputmethodservice.SoftInputWindow"));

    /** 端末メーカー独自の設定項目: モデル名またはメーカー名(大文字) → 短縮クラス名 → 呼び出し元の短縮クラス名(null は呼び出し元を問わない) */
    public static final Map<String, Map<String, String>> manufacturerActivities = new HashMap<String, Map<String, String>>();

    static {
        Map<String, String> samsung = new HashMap<String, String>();
        samsung.put(".wifi.WifiPickerActivity", null);
        samsung.put(".bluetooth.BluetoothPairingDetail", ".Settings$BluetoothSettingsActivity");
        manufacturerActivities.put("SAMSUNG", samsung);
    }
}
