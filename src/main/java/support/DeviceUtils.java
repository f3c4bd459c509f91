package support;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.jalnoren.familysmile.FamilySmile;
import jp.jalnoren.familysmile.R;

/**
 * 端末情報のユーティリティ
 */
public final class DeviceUtils {

    /** isLargeScreen の結果(null で再判定) */
    public static Boolean largeScreenCache;

    /** 端末のモデル名 */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    // ---- API レベル ----

    public static boolean isApi24OrLater() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isApi26OrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean isApi29OrLater() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isApi30OrLater() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean isApi31OrLater() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean isApi33OrLater() {
        return Build.VERSION.SDK_INT >= 33;
    }

    public static boolean isApi35OrLater() {
        return Build.VERSION.SDK_INT >= 35;
    }

    // ---- 設定値(API24以降はロック解除前にも読めるデバイス保護ストレージ) ----

    private static Context storageContext(Context context) {
        return isApi24OrLater() ? context.createDeviceProtectedStorageContext() : context;
    }

    public static SharedPreferences getNamedPrefs(Context context, String name) {
        return storageContext(context).getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(storageContext(context));
    }

    public static void putPrefString(Context context, String key, String value) {
        getDefaultPrefs(context).edit().putString(key, value).commit();
    }

    public static void putPrefBoolean(Context context, String key, Boolean value) {
        getDefaultPrefs(context).edit().putBoolean(key, value).commit();
    }

    // ---- 画面 ----

    /** 大画面(タブレット)向け表示か。リソースの -large と同じ判定 */
    public static boolean isLargeScreen(Context context) {
        if (largeScreenCache == null) {
            largeScreenCache = hasLargeScreenLayout(context);
        }
        return largeScreenCache;
    }

    public static boolean hasLargeScreenLayout(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // ---- 権限 ----

    private static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** 他アプリのタスクを取得できるか(AppWatchThread の getRunningTasks による監視) */
    public static boolean hasRealTasksPermission(Context context) {
        return isGranted(context, "android.permission.REAL_GET_TASKS");
    }

    public static boolean canScheduleAlarms(Context context) {
        return !isApi31OrLater() || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    public static boolean hasNotificationPermission(Context context) {
        return !isApi33OrLater() || isGranted(context, "android.permission.POST_NOTIFICATIONS");
    }

    /** 許可されていない権限 */
    public static String[] getMissingPermissions(Context context, String[] permissions) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    /** 指定パッケージのユーザー補助サービスが有効になっていないか */
    public static boolean isAccessibilityServiceDisabled(Context context, String packageName) {
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services != null) {
            for (String service : services.split(":")) {
                ComponentName component = ComponentName.unflattenFromString(service);
                if (component != null && packageName.equals(component.getPackageName())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** データセーバーでバックグラウンド通信が制限されているか */
    public static boolean isDataSaverActive(Context context) {
        return isApi24OrLater() && ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    // ---- 端末 ----

    private static boolean isManufacturer(String name) {
        return name.equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return isManufacturer("samsung");
    }

    /** Android 8 以降のダッシュボード形式の設定画面 */
    public static boolean isNewerSettingsUi() {
        return isApi26OrLater();
    }

    /** 設定アプリ以外にも設定画面がある端末 */
    public static boolean hasVendorSettings() {
        return isSamsungDevice() || isManufacturer("LGE") || isManufacturer("HTC");
    }

    /** バックグラウンドからの画面起動が制限される端末(Android 10 以降) */
    public static boolean isRestrictedDevice() {
        return isApi29OrLater();
    }

    /** 画面の切り替えが遅く、ブロック画面の表示を待つ必要がある端末 */
    public static boolean needsOverlayDelay() {
        return isManufacturer("LGE");
    }

    /** 本アプリが端末管理者でない(子供の端末として設定されていない)保護者の端末 */
    public static boolean isParentDevice(Context context) {
        return !((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(
                new ComponentName(context, "jp.jalnoren.familysmile.FSDeviceAdminReceiver"));
    }

    /** Android 15 のプライベートスペースで動作しているか(仕事用以外のプロファイル) */
    public static boolean isPrivateProfile(Context context) {
        if (!isApi35OrLater()) {
            return false;
        }
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return um.isProfile() && !um.isManagedProfile();
    }

    // ---- その他 ----

    public static void copyToClipboard(Context context, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /** アプリ名を添えたトースト(API30 はカスタム表示ができないため) */
    public static Toast makeHtmlToast(Context context, String message) {
        return Toast.makeText(context, Html.fromHtml("<b>" + TextUtils.htmlEncode(context.getString(R.string.app_name))
                + "</b><br>" + TextUtils.htmlEncode(message), Html.FROM_HTML_MODE_LEGACY), Toast.LENGTH_LONG);
    }

    /** アプリのアイコンを添えたトースト(API29 以前) */
    public static Toast makeIconToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        ImageView icon = new ImageView(context);
        icon.setImageResource(context.getApplicationInfo().icon);
        ((ViewGroup) toast.getView()).addView(icon, 0);
        return toast;
    }

    /**
     * 遠隔からの初期化(initApp)。全データを消去し、初期化されたことを通知する。
     * ロック解除前(ダイレクトブート中)は、起動完了後に BootReceiver から行う。
     */
    public static void handleInitialization(Context context) {
        if (getNamedPrefs(context, "SHARED_PREFS_REGID").getBoolean("is_directboot_mode", false)) {
            putPrefBoolean(context, "initialize_after_boot", true);
            return;
        }
        FamilySmile app = (FamilySmile) context.getApplicationContext();
        app.clearAllData();
        putPrefBoolean(context, "initialize_after_boot", false);
        app.setInitializationNotified(true);

        // 通知から MainActivity に初期化を知らせる
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.setAction("jp.jalnoren.familysmile.ACTION_NOTIFY_INITIALIZATION");
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                isApi31OrLater() ? PendingIntent.FLAG_IMMUTABLE : 0);
        String message = context.getString(R.string.notification_initialization);
        if (isApi26OrLater()) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("Initialization_Channel", message, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationManagerCompat.from(context).notify("INITIALIZATION_NOTIFICATION_TAG", R.string.notification_initialization,
                new NotificationCompat.Builder(context, "Initialization_Channel")
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(pi)
                        .build());
    }
}
