/*
 * Watches window-state accessibility events on a child device and decides, for each newly shown
 * package, whether to let it run, send the settings app to a restricted settings list or a block
 * page, show a warning screen, or show a block screen. Static flags that other components set
 * through the request and clear methods open short windows in which specific screens pass; most
 * are cleared once an event reaches the branch that consumes them. Rules come from shared
 * preferences loaded in reloadSettings, which runs on create and on every start command with an
 * intent. onStartCommand also reads flag bits to recheck the last package, reset state, reload
 * warning statuses or show a schedule notice. lastPackage and lastClass remember the previous
 * window so that repeated events from one package are skipped.
 */
package jp.jalnoren.familysmile.appwatch;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.jalnoren.familysmile.AnshinFilterForegroundService;
import jp.jalnoren.familysmile.AuthServiceController;
import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.FamilySmile;
import jp.jalnoren.familysmile.MainActivity;
import jp.jalnoren.familysmile.R;
import value.primitive.JsonConverter;
import rules.AppWarnStatus;
import rules.WatchLists;
import schedule.TimeBlockInfo;
import support.DeviceUtils;

public class FSAccessibilityService extends AccessibilityService  {
    /**
     * Package of the last event that passed the early filters, kept unchanged while a settings or
     * sub-page request is pending; static so other components can read it through
     * getForegroundPackage.
     */
    private static String foregroundPackage;
    /**
     * Package and class of the last window handled. A new event from the same package is skipped
     * unless it is a settings package, shows the service's own title or a reset name, or has
     * unblock activities. Start flag 1 rechecks this package and flag 4 empties both fields.
     */
    String lastPackage = "";
    String lastClass = "";
    /**
     * License state from the application. Values 2 and 4 turn off all per-app blocking, both in
     * event handling and in the flag-1 recheck; it stays 2 until reloadSettings runs.
     */
    private int filterMode = 2;
    /**
     * Packages stored as "allow": outside a schedule block they pass, and other packages are
     * blocked. Packages stored as "white_allow" in the next set skip the warning and block checks,
     * even during a schedule.
     */
    private HashSet allowedApps = new HashSet();
    private HashSet whiteAllowedApps = new HashSet();
    /**
     * Packages marked "warn"; warnStatuses maps each of them to its AppWarnStatus, parsed from
     * JSON.
     */
    private HashSet warnApps = new HashSet();
    private HashMap warnStatuses = new HashMap();
    /**
     * Bracketed localized strings that are compared with the event text.
     */
    private HashSet resetNames = new HashSet();
    /**
     * Each thread is interrupted and replaced when a new one is started, and both are interrupted
     * in onDestroy.
     */
    private BlockActivityLaunchThread blockThread;
    private AccessibilityPollThread restartThread;
    /**
     * Set by startCheckTask. While it is set, transient packages and classes and reset-name
     * screens are ignored, settings screens pass, and the first permission-package or
     * system-manager window consumes it.
     */
    static boolean checkRequested = false;
    /**
     * Set by requestUnblock. While it is set, only the listed top-level settings screens are
     * redirected and other settings screens pass; it is cleared by any own-app or non-settings
     * window.
     */
    private static boolean pendingUnblock = false;
    /**
     * While set, each settings window sends the user home and opens MainActivity; it is cleared by
     * an own-app window or by any event that reaches the common checks.
     */
    private static boolean homeRequested = false;
    /**
     * While set, foregroundPackage is not updated, and the first settings screen other than the
     * device-admin or data-usage screen is replaced by the restricted settings list.
     */
    private static boolean settingsRequested = false;
    /**
     * The last submitted check task; it is cancelled if still running when a new one starts.
     */
    private static Future checkFuture = null;
    /**
     * Read once in onServiceConnected and always reset to 0 there, whether or not it was acted on.
     */
    private static int pendingAction = 0; // 0: 何もしない 1: 起動 2: 課金
    /**
     * True while this app's own package is in the foreground. Transient packages leave it
     * unchanged, and onUnbind clears it.
     */
    private static boolean ownAppForeground = false;
    /**
     * Set just before a block thread starts and cleared only through clearBlockActive.
     */
    static boolean blockActive = false;
    private static boolean subPageRequested = false;
    /**
     * Set before the poll thread starts on API UPSIDE_DOWN_CAKE or later, and cleared only through
     * clearRestartPending.
     */
    static boolean restartPending = false;
    /**
     * Set by skipWarnOnce to skip one warning screen. It is consumed whenever the block check runs
     * after the warning check, and flag 4 also clears it.
     */
    private static boolean bypassWarn = false;
    /**
     * Keyed by package. The code reads each value as a Set of activity names, where a null or
     * empty set means every activity of that package is exempt.
     */
    private Map unblockActivities = new HashMap();

    public static String getForegroundPackage() {
        return foregroundPackage;
    }
    public static boolean isOwnAppForeground() {
        return ownAppForeground;
    }

    /**
     * Returns true when the warning screen should appear. With no status it returns true, and
     * while the status is enabled it returns false. Otherwise it compares today's server date with
     * expireDate, so a status whose expireDate equals today's number still counts as valid and the
     * following day returns true.
     */
    private boolean isWarnExpired(String pkg){
        AppWarnStatus wa = (AppWarnStatus)warnStatuses.get(pkg);
        if(wa == null)return true;
        if(wa.enabled == true){
            return false;
        }
        FamilySmile app = (FamilySmile)getApplicationContext();
        long time = app.getServerTime();
        // Formatting as yyyyMMdd and parsing to an int makes numeric order match calendar order;
        // the pattern is applied in the default time zone.
        SimpleDateFormat sdf= new SimpleDateFormat("yyyyMMdd");
        int date = Integer.valueOf(sdf.format(time));
        if(date <= wa.expireDate) //期限内ならfalse
            return false;
        return true;
    }

    /**
     * Rebuilds the allow sets, the warn set and the unblock map from shared preferences. Each
     * value is compared through toString, and values other than the listed ones are ignored.
     * Because of the if/else, a package lands in at most one of the two allow sets.
     */
    private void loadAppSettings(){
        Context cxt = getApplicationContext();
        SharedPreferences settings = DeviceUtils.getNamedPrefs(cxt, "SHARED_PREFS_APPS");
        Map<String, ?> all = settings.getAll();

        allowedApps.clear();
        whiteAllowedApps.clear();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if(entry.getValue().toString().equals("allow"))
                allowedApps.add(entry.getKey());
            else if(entry.getValue().toString().equals("white_allow"))
                whiteAllowedApps.add(entry.getKey());
        }

        warnApps.clear();
        SharedPreferences warns = DeviceUtils.getNamedPrefs(cxt, "SHARED_PREFS_WARN_APPS");
        Map<String, ?> warnsMap = warns.getAll();
        // Statuses are reloaded only when warn entries exist; otherwise old statuses stay in the
        // map, but warnApps is empty, so they are never consulted.
        if(warnsMap.size()>0){
            for (Map.Entry<String, ?> entry : warnsMap.entrySet()) {
                if(entry.getValue().toString().equals("warn"))
                    warnApps.add(entry.getKey());
            }
            loadWarnStatuses();
        }

        unblockActivities.clear();
        unblockActivities = DeviceUtils.getNamedPrefs(cxt, "SHARED_PREFS_UNBLOCK_ACTIVITIES").getAll();
    }

    /**
     * The brackets match the form of event.getText().toString() for a single text item, which is
     * how accTitle is built as well.
     */
    private void loadResetNames(){
        resetNames.clear();
        resetNames.add("["+getString(R.string.accessibility_reset_name1)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name2)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name3)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name4)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name5)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name6)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name7)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name8)+"]");
        resetNames.add("["+getString(R.string.accessibility_reset_name9)+"]");
    }

    /**
     * Parses only entries whose package is already in warnApps, so warnApps must be loaded first.
     * Each value is cast to String before it is parsed.
     */
    private void loadWarnStatuses(){
        Context cxt = getApplicationContext();
        SharedPreferences warns = DeviceUtils.getNamedPrefs(cxt, "SHARED_PREFS_WARN_APPS_STATUS");
        warnStatuses.clear();
        JsonConverter json = new JsonConverter();
        Map<String, ?> warnsMap = warns.getAll();
        for (Map.Entry<String, ?> entry : warnsMap.entrySet()) {
            if(warnApps.contains(entry.getKey()))
                warnStatuses.put(entry.getKey(), json.fromJson(AppWarnStatus.class,
                        (String)entry.getValue()));
        }
    }

    public static void requestUnblock(){
        pendingUnblock = true;
    }
    /**
     * The flag is raised before the task is submitted. An unfinished earlier task is cancelled
     * with interruption. Each call makes a new single-thread executor and shuts it down right
     * after submit, so its thread ends when the task finishes. If submit throws, the flag is
     * reset.
     */
    public static void startCheckTask(){
        checkRequested = true;
        if(checkFuture != null && !checkFuture.isDone() && !checkFuture.isCancelled()){
            checkFuture.cancel(true);
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            checkFuture = executor.submit(new ClearCheckRequestRunnable());
        }catch(Throwable t){
            checkRequested = false;
        }finally{
            executor.shutdown();
        }
    }
    static void clearCheckRequested(){
        checkRequested = false;
    }
    public static void skipWarnOnce(){
        bypassWarn = true;
    }

    /**
     * Synchronized so that license state, app lists and reset names are reloaded together, in this
     * order. It runs on create and on every start command that carries an intent.
     */
    private synchronized void reloadSettings(){
        FamilySmile app = (FamilySmile)getApplicationContext();
        filterMode = app.getLicenseState();

        loadAppSettings();
        loadResetNames();
    }

    public static void setPendingAction(int a){
        pendingAction = a;
    }
    public static void requestHome(){
        homeRequested = true;
    }
    public static void requestSubPage(){
        subPageRequested = true;
    }
    public static void requestSettings(){
        settingsRequested = true;
    }
    public static void clearBlockActive(){
        blockActive = false;
    }
    public static void clearRestartPending(){
        restartPending = false;
    }
    /**
     * On screens whose smallest width is at least 600dp, this goes straight to the block page.
     * Otherwise it keeps each setting key whose intent resolves to exactly one default activity;
     * zero or several matches, or an exception, drop the key. If no key remains, the block page
     * opens instead.
     */
    final void openSettingsPage(){
        if(getResources().getConfiguration().smallestScreenWidthDp >= 600){
            openSettingsBlock();
            return;
        }

        // 各設定画面がインストールされているか確認して欠けているものがあればそれを除いてSettings一覧を開く
        Intent i;
        List info;
        ArrayList availableKeys = new ArrayList();
        PackageManager pm = getPackageManager();
        Set names = DeviceSettingsActivity.settingKeyActions.keySet();
        Iterator iterator = names.iterator();
        while(iterator.hasNext()){
            String name = (String)iterator.next();
            try {
                i = new Intent((String)DeviceSettingsActivity.settingKeyActions.get(name));
                info = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                if(info.size() == 1)
                {
                    availableKeys.add(name);
                }
            }catch (Throwable t){}
        }
        if(availableKeys.size() > 0){
            // At this API level the list opens with only NEW_TASK; at other levels the task is
            // cleared so that the list starts fresh.
            if(Build.VERSION_CODES.UPSIDE_DOWN_CAKE == Build.VERSION.SDK_INT){ // Android 14 only
                i = new Intent(this, DeviceSettingsActivityForOs14.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }else{
                i = new Intent(this, DeviceSettingsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
            i.putStringArrayListExtra("EXTRA_AVAILABLE_SETTING_KEYS", availableKeys);
            try{
                startActivity(i);
            }catch (Throwable t){}
        }else{
            openSettingsBlock();
        }
    }

    private void openSettingsBlock(){
        Intent intent = new Intent(getApplicationContext(), SettingsBlockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Handles only TYPE_WINDOW_STATE_CHANGED. The early returns run before foregroundPackage,
     * ownAppForeground and lastPackage are touched, so ignored windows leave all three unchanged.
     */
    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        if(AccountStore.getInstance().isStopped()){
            return;
        }

        // 保護者機器であれば何もしない
        if(DeviceUtils.isParentDevice(getApplicationContext())){
            return;
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Events that lack a package, class or text are ignored.
            if(event.getPackageName()==null
                    || event.getClassName()==null
                    || event.getText()==null)return;
            String pkg = event.getPackageName().toString();
            String className = event.getClassName().toString();
            // This is the list's string form, so a single text item "Foo" gives "[Foo]", the same
            // form as accTitle and resetNames.
            String pckText = event.getText().toString();
            String accTitle = "["+getString(R.string.accessibility_name)+"]";

            // On devices with vendor settings, the listed popup classes are ignored from any
            // package, not only from the settings package.
            if((pkg.equals("com.android.settings")  //　設定画面に現れるポップアップ表示
                    ||  DeviceUtils.hasVendorSettings()) //  または設定アプリ以外の設定画面がある端末
                    && WatchLists.settingsPopupClasses.contains(className)){
                return;
            }

            // While a check or unblock is pending, transient windows are skipped entirely.
            if((checkRequested || pendingUnblock)
                    && (WatchLists.transientPackages.contains(pkg)
                        || WatchLists.transientClasses.contains(className))){
                return;
            }

            if(className.equals("com.android.settings.deviceinfo.UsbModeChooserActivity")){ //　設定画面に現れるポップアップ表示
                return;
            }

            if((checkRequested && resetNames.contains(pckText))) {
                return;
            }

            // 大画面端末のシステムUIのViewは無視する
            if(getResources().getConfiguration().smallestScreenWidthDp >= 600
                    && "com.android.systemui".equals(pkg)
                    && "android.view.View".equals(className)){
                return;
            }

            // During a settings or sub-page request, the previous foreground package is kept.
            if(!settingsRequested && !subPageRequested){
                foregroundPackage = pkg;
            }

            // Transient packages keep whatever value ownAppForeground already had.
            if(getPackageName().equals(pkg)){
                ownAppForeground = true;
            }else if(!WatchLists.transientPackages.contains(pkg)){
                ownAppForeground = false;
            }

            // 同じパッケージが続く間は、設定画面などを除いてスキップ
            if (!lastPackage.equalsIgnoreCase(pkg)
                    || "com.android.settings".equals(pkg)
                    || "com.lge.settings.easy".equals(pkg)
                    || pckText.equals(accTitle)
                    || resetNames.contains(pckText)
                    || unblockActivities.containsKey(pkg)) {

                // Own and jp.jalnoren. packages always pass. They clear the home, settings,
                // sub-page and unblock requests and record themselves as the last window.
                if (pkg.equals(getPackageName()) || pkg.startsWith("jp.jalnoren.")) {
                    lastPackage = pkg;
                    lastClass = className;

                    homeRequested = false;
                    settingsRequested = false;
                    subPageRequested = false;
                    pendingUnblock = false;

                    // On this model the event thread sleeps 500 ms before returning, which delays
                    // handling of the next event.
                    if(DeviceUtils.getDeviceModel().compareToIgnoreCase("LGV34") == 0){
                        try {
                            Thread.sleep(500);
                        }catch(InterruptedException ie){}
                    }

                    return;
                }
                // In license modes 2 and 4 this returns without updating lastPackage, so each
                // later event from a new package reaches this point again.
                if (filterMode == 2 || filterMode == 4) {
                    return;
                }

                // The activity is the class name with the package prefix removed, so package "a.b"
                // with class "a.b.Main" gives ".Main"; a null or empty set exempts every activity.
                if(unblockActivities.containsKey(pkg)){
                    String activity;
                    if(className.startsWith(pkg)){
                        activity = className.substring(pkg.length());
                    }else{
                        activity = className;
                    }
                    Set values = (Set)unblockActivities.get(pkg);
                    if(values == null
                            || values.size()==0
                            || values.contains(activity)){

                        lastPackage = pkg;
                        lastClass = className;

                        homeRequested = false;
                        settingsRequested = false;
                        subPageRequested = false;
                        pendingUnblock = false;

                        return;
                    }
                }

                if ("com.android.settings".equals(pkg)
                        || "com.lge.settings.easy".equals(pkg)
                        || pckText.equals(accTitle) ) {

                    // homeRequested is not cleared on this path, so every settings window keeps
                    // sending the user home until an own-app window or the common checks clear it.
                    // Home is skipped on restricted devices, but MainActivity is always opened.
                    if (homeRequested) {
                        lastPackage = pkg;
                        lastClass = className;
                        if(!DeviceUtils.isRestrictedDevice()){
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.setAction(Intent.ACTION_VIEW);
                        startActivity(intent);
                        return;
                    }
                    // During a check request, settings windows pass but are still recorded.
                    if (checkRequested) {
                        lastPackage = pkg;
                        lastClass = className;
                        return;
                    }
                    String activity;
                    // Removes the 20-character "com.android.settings" prefix, so
                    // "com.android.settings.Settings" gives ".Settings".
                    if(className.startsWith("com.android.settings")){
                        activity = className.substring(20);
                    }else{
                        activity = className;
                    }
                    if(".FallbackHome".equals(activity)){
                        lastPackage = pkg;
                        lastClass = className;
                        return; // スキップ
                    }
                    if(".DeviceAdminAdd".equals(activity)
                            || ".applications.specialaccess.deviceadmin.DeviceAdminAdd".equals(activity)){
                        // 端末管理アプリの画面は以降の共通処理へ
                    }else if((".datausage.AppDataUsageActivity".equals(activity))
                            && settingsRequested){
                        subPageRequested = false;
                    }else if(settingsRequested){
                        settingsRequested = false;
                        subPageRequested = false;
                        openSettingsPage();
                        lastPackage = pkg;
                        lastClass = className;
                        return;
                    }else if((".Settings$AlarmsAndRemindersAppActivity".equals(activity)
                            || ".Settings$AlarmsAndRemindersActivity".equals(activity)
                            || ".spa.SpaActivity".equals(activity)
                            || ".homepage.DeepLinkHomepageActivity".equals(activity))
                            && subPageRequested){
                        // 許可されたサブページは以降の共通処理へ
                    }else if(subPageRequested){
                        subPageRequested = false;
                        openSettingsPage();
                        lastPackage = pkg;
                        lastClass = className;
                        return;
                    }else if(accTitle.equals(pckText)
                            || resetNames.contains(pckText)){
                        pendingUnblock = false;
                        openSettingsBlock();
                        lastPackage = pkg;
                        lastClass = className;
                        return;
                    }else if(!pendingUnblock){
                        if(lastPackage != null
                                && lastPackage.equals(pkg)){
                            lastPackage = pkg;
                            lastClass = className;
                            return;
                        }
                        openSettingsPage();
                        // From this API level on, a fresh poll thread replaces any earlier one,
                        // with restartPending raised before it starts.
                        if(Build.VERSION_CODES.UPSIDE_DOWN_CAKE <= Build.VERSION.SDK_INT){
                            if(restartThread != null){
                                restartThread.interrupt();
                                restartThread = null;
                            }
                            restartPending = true;
                            restartThread = new AccessibilityPollThread(this);
                            restartThread.start();
                        }
                        lastPackage = pkg;
                        lastClass = className;
                        return;
                    }else{
                        String model = DeviceUtils.getDeviceModel();
                        boolean blockSettings = false;
                        // On vendor-settings devices, blocking applies to screens in the blocked
                        // lists, or to ".SubSettings" on the listed model, manufacturer or older
                        // vendor settings UI.
                        if (DeviceUtils.hasVendorSettings()) {
                            if(WatchLists.blockedSettingsActivities.contains(activity)
                                    || (DeviceUtils.isSamsungDevice() && DeviceUtils.isNewerSettingsUi()
                                    && WatchLists.extendedBlockedActivities.contains(activity))){
                                blockSettings = true;
                            }else{
                                String manufacturer = Build.MANUFACTURER;
                                if((model.compareToIgnoreCase("LGV33") == 0
                                        || (DeviceUtils.isSamsungDevice() && !DeviceUtils.isNewerSettingsUi())
                                        || (manufacturer != null && "htc".equals(manufacturer.toLowerCase())))
                                        && ".SubSettings".equals(activity)) {
                                    blockSettings = true;
                                }
                            }
                        }
                        if(blockSettings
                                || ".Settings".equals(activity)
                                || ".homepage.SettingsHomepageActivity".equals(activity)
                                || (".HWSettings".equals(activity)
                                    && "WAS-LX2J".equals(model))
                                || (".Settings$SystemDashboardActivity".equals(activity)
                                    && "SHV40_u".equals(model))
                                || ("com.lge.settings.easy.EasySettings".equals(className))
                                ) {
                            pendingUnblock = false;
                            openSettingsPage();
                            lastPackage = pkg;
                            lastClass = className;
                            return;
                        }
                    }
                }else{
                    settingsRequested = false;
                    subPageRequested = false;
                    if(DeviceUtils.hasVendorSettings()
                            && pendingUnblock
                            && "com.htc.htcpowermanager.PowerManagerActivity".equals(className)){
                        pendingUnblock = false;
                        openSettingsPage();
                        lastPackage = pkg;
                        lastClass = className;
                        return;
                    }
                    pendingUnblock = false;
                }
                // Every event that reaches the common checks clears the home request.
                homeRequested = false;

                // The first permission-package window during a check consumes the check and
                // passes. Permission-management screens go to the block page, except on restricted
                // devices with large screens.
                if (WatchLists.permissionPackages.contains(pkg)) {
                    if (checkRequested) {
                        lastPackage = pkg;
                        lastClass = className;
                        checkRequested = false;
                        return;
                    }
                    if("com.android.packageinstaller.permission.ui.ManagePermissionsActivity".equals(className)
                            || "com.android.permissioncontroller.permission.ui.ManagePermissionsActivity".equals(className)){
                        if(DeviceUtils.isRestrictedDevice()
                                && getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                            lastPackage = pkg;
                            lastClass = className;
                            return;
                        }
                        openSettingsBlock();
                        lastPackage = pkg;
                        lastClass = className;
                        return;
                    }
                }

                // lastPackage is updated before this check, so only the first system-manager
                // window after a package change is blocked; repeated windows from the same package
                // are skipped at the top.
                boolean systemManager = "com.huawei.systemmanager".equals(pkg);
                lastPackage = pkg;
                lastClass = className;
                if (systemManager) {
                    if (checkRequested) {
                        checkRequested = false;
                        return;
                    }
                    openSettingsBlock();
                    return;
                }

                // Packages in the white-allow set and the two listed packages skip the warning and
                // block checks below.
                if(!whiteAllowedApps.contains(pkg)
                        && !"com.htc".equals(pkg)
                        && !"sstream.app".equals(pkg)
                        ) {
                    // The pair's first element is read as the in-schedule flag; the second is cast
                    // to TimeBlockInfo only when that flag is true.
                    Pair pr = ((FamilySmile)getApplicationContext()).getAppBlockState();
                    // A warning is shown only outside a schedule, for warn packages with an
                    // expired status and no bypass. This path returns without clearing bypassWarn.
                    if (!(boolean)pr.first //スケジュール中ではすべてのアプリをブロック対象とする
                            && warnApps.contains(pkg)
                            && !bypassWarn
                            && isWarnExpired(pkg)) {
                        Intent intent = new Intent(getApplicationContext(), AppWatchWarnActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("pkg", pkg);
                        startActivity(intent);
                        return;
                    }
                    // The bypass is consumed here even when the app is then allowed.
                    bypassWarn = false;
                    boolean inSchedule = (boolean)pr.first;
                    // Blocked when a schedule is active or the package is not in the allow set.
                    if (inSchedule
                            || !allowedApps.contains(pkg)) {
                        // The browser package gets home plus MainActivity instead of the block
                        // screen, and no block thread is started for it.
                        if (!pkg.equals("com.android.browser")) {
                            Log.i("NS_AppWatch", "AS Block :" + pkg);
                            Intent intent = new Intent(getApplicationContext(), AppWatchBlockActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("pkg", pkg);
                            // The schedule's start and end week and hour are passed so that the
                            // block screen can show the time block.
                            if(inSchedule){
                                TimeBlockInfo scheduleInfo = (TimeBlockInfo)pr.second;
                                Bundle messageInfo = new Bundle();
                                messageInfo.putInt("start_week", scheduleInfo.startWeek);
                                messageInfo.putInt("start_hour", scheduleInfo.startHour);
                                messageInfo.putInt("end_week", scheduleInfo.endWeek);
                                messageInfo.putInt("end_hour", scheduleInfo.endHour);
                                intent.putExtra("EXTRA_IN_TIME_BLOCK_MESSAGE", messageInfo);
                            }
                            startActivity(intent);

                            // Any earlier block thread is interrupted, and blockActive is raised
                            // before the new thread starts.
                            if(blockThread != null){
                                blockThread.interrupt();
                                blockThread = null;
                            }
                            blockActive = true;
                            blockThread = new BlockActivityLaunchThread(this, pkg, pr);
                            blockThread.start();

                        } else { // com.android.browser

                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.setAction(Intent.ACTION_VIEW);
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Stops both helper threads so that neither outlives the service.
        if(blockThread != null){
            blockThread.interrupt();
            blockThread = null;
        }
        if(restartThread != null){
            restartThread.interrupt();
            restartThread = null;
        }
        super.onDestroy();
    }

    /**
     * On a child device, the check and unblock flags are reset on connect. pendingAction is acted
     * on only when the account is not stopped and no start time is recorded, and it is reset to 0
     * afterwards in every case.
     */
    @Override
    protected final void onServiceConnected() {
        if(!DeviceUtils.isParentDevice(getApplicationContext())){ // 保護者機器であれば何もしない
            checkRequested = false;
            pendingUnblock = false;
            Context cxt = getApplicationContext();
            if(cxt != null){
                if(!AccountStore.getInstance().isStopped()
                        && ((FamilySmile)cxt.getApplicationContext()).getStartedTime() <= 0){
                    if(pendingAction == 1){
                        AuthServiceController dc = AuthServiceController.requireInstance();
                        dc.startMonitoring();
                    }else if(pendingAction == 2){
                        AuthServiceController dc = AuthServiceController.requireInstance();
                        dc.startBilling();
                    }
                }
                pendingAction = 0;
                // From API 26 up to but not including 33, a foreground service is started with
                // appFlags 512, and only when the account is not stopped; at other levels a plain
                // service gets flags 512 and any failure is ignored.
                if(DeviceUtils.isApi26OrLater() && !DeviceUtils.isApi33OrLater()){
                    if (!AccountStore.getInstance().isStopped()) {
                        Intent initSvc = new Intent(cxt, AnshinFilterForegroundService.class);
                        initSvc.addFlags(2);
                        initSvc.putExtra("appFlags", 512);
                        startForegroundService(initSvc);
                    }
                }else{
                    try {
                        Intent intent = new Intent(cxt, AppFilteringService.class);
                        intent.setFlags(512);
                        cxt.startService(intent);
                    } catch (Throwable th) {
                    }
                }
            }
        }
        super.onServiceConnected();
    }
    /**
     * Flag bits are tested independently, in the order 1, 4, 2, 8, so one intent can trigger
     * several steps; with 1 and 4 together, the recheck runs on the old lastPackage before the
     * reset. A null intent returns sticky without reloading settings.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null)
            return Service.START_STICKY;

        reloadSettings();
        // Bit 1 stops the scheduler and rechecks lastPackage with the event path's exemption,
        // warning and block rules, then refreshes the scheduler. Unlike the event path, it starts
        // no block thread, skips the system-manager step and leaves permission packages alone.
        if((intent.getFlags() & 1) == 1){
            FamilySmile app = (FamilySmile)getApplicationContext();
            app.stopScheduler();
            if(lastPackage != null
                    && !lastPackage.equals("")
                    && !lastPackage.equals(getPackageName())
                    && !lastPackage.startsWith("jp.jalnoren.")) {
                if (filterMode != 2 && filterMode != 4) {
                    boolean exempt = false;
                    if(unblockActivities.containsKey(lastPackage)){
                        String activity;
                        if(lastClass.startsWith(lastPackage)){
                            activity = lastClass.substring(lastPackage.length());
                        }else{
                            activity = lastClass;
                        }
                        Set values = (Set)unblockActivities.get(lastPackage);
                        if(values == null
                                || values.size()==0
                                || values.contains(activity)){
                            exempt = true;
                            homeRequested = false;
                            settingsRequested = false;
                            subPageRequested = false;
                            pendingUnblock = false;
                        }

                    }
                    // Exempt activities, settings and permission packages, white-allowed packages
                    // and the two listed packages are left alone.
                    if(!exempt
                            && !"com.android.settings".equals(lastPackage)
                            && !"com.lge.settings.easy".equals(lastPackage)
                            && !WatchLists.permissionPackages.contains(lastPackage)
                            && !whiteAllowedApps.contains(lastPackage)
                            && !"com.htc".equals(lastPackage)
                            && !"sstream.app".equals(lastPackage)
                        ) {
                        // 再チェックさせる
                        Pair pr = ((FamilySmile) getApplicationContext()).getAppBlockState();
                        if (!(boolean) pr.first // スケジュール中ではすべてのアプリをブロック対象とする
                                && warnApps.contains(lastPackage)
                                && !bypassWarn && isWarnExpired(lastPackage)) {
                            Intent intent2 = new Intent(getApplicationContext(), AppWatchWarnActivity.class);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent2.putExtra("pkg", lastPackage);
                            startActivity(intent2);
                        } else {
                            // As in the event path, the bypass is consumed whenever the warning is
                            // not shown.
                            bypassWarn = false;
                            if ((Boolean) pr.first
                                    || !allowedApps.contains(lastPackage)) {
                                if (!lastPackage.equals("com.android.browser")) {
                                    Log.i("NS_AppWatch", "Schedule Block :" + lastPackage);
                                    Intent intent2 = new Intent(getApplicationContext(), AppWatchBlockActivity.class);
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent2.putExtra("pkg", lastPackage);
                                    if ((Boolean) pr.first) { // スケジュール中
                                        Bundle messageInfo = new Bundle();
                                        messageInfo.putInt("start_week", ((TimeBlockInfo) pr.second).startWeek);
                                        messageInfo.putInt("start_hour", ((TimeBlockInfo) pr.second).startHour);
                                        messageInfo.putInt("end_week", ((TimeBlockInfo) pr.second).endWeek);
                                        messageInfo.putInt("end_hour", ((TimeBlockInfo) pr.second).endHour);
                                        intent2.putExtra("EXTRA_IN_TIME_BLOCK_MESSAGE", messageInfo);
                                    }
                                    startActivity(intent2);

                                } else { // com.android.browser
                                    Intent i = new Intent(Intent.ACTION_MAIN);
                                    i.addCategory(Intent.CATEGORY_HOME);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                    Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    intent2.setAction(Intent.ACTION_VIEW);
                                    startActivity(intent2);
                                }
                            }
                        }
                    }
                }
            }
            app.refreshScheduler();
        }

        // Bit 4 clears the check, unblock and bypass flags and forgets the last window, so the
        // next event from any package is evaluated afresh.
        if((intent.getFlags() & 4) == 4){
            checkRequested = false;
            pendingUnblock = false;
            bypassWarn = false;
            lastPackage = "";
            lastClass = "";
        }

        // Bit 2 reloads warning statuses against the warnApps set that reloadSettings has just
        // loaded.
        if((intent.getFlags() & 2) == 2) {
            loadWarnStatuses();
        }
        // Bit 8 shows the schedule notice only when the screen is on, the keyguard is not
        // restricting input and a schedule is active; the scheduler is stopped and refreshed
        // regardless of these checks.
        if((intent.getFlags() & 8) == 8){
            FamilySmile app = (FamilySmile)getApplicationContext();
            app.stopScheduler();
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            if(pm.isInteractive()){ // スクリーンONのときだけ
                if(!km.inKeyguardRestrictedInputMode()){ // ロック解除中だけ
                    Pair pr = app.getAppBlockState();
                    if((Boolean) pr.first){
                        Intent intent2 = new Intent(getApplicationContext(), ScheduleBlockNotificationActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent2);
                    }
                }
            }
            app.refreshScheduler();
        }

        return Service.START_STICKY;
    }

    /** Called when the service process is created. */
    @Override
    public final void onCreate() {
        // Settings are loaded after super so that the license mode and app lists come from
        // preferences before the first event; until then filterMode 2 skips all blocking.
        super.onCreate();
        reloadSettings();
    }
    @Override
    public final void onInterrupt() {
        // do nothing
    }

    /**
     * Mirrors onServiceConnected using flag value 1024, and always clears ownAppForeground, even
     * on a parent device.
     */
    @Override
    public final boolean onUnbind(Intent intent) {
        if(!DeviceUtils.isParentDevice(getApplicationContext())){
            Context cxt = getApplicationContext();
            if(cxt != null){
                if(DeviceUtils.isApi26OrLater() && !DeviceUtils.isApi33OrLater()){
                    if (!AccountStore.getInstance().isStopped()) {
                        Intent stopSvc = new Intent(cxt, AnshinFilterForegroundService.class);
                        stopSvc.addFlags(2);
                        stopSvc.putExtra("appFlags", 1024);
                        startForegroundService(stopSvc);
                    }
                }else{
                    try {
                        Intent intent2 = new Intent(cxt, AppFilteringService.class);
                        intent2.setFlags(1024);
                        cxt.startService(intent2);
                    } catch (Throwable th) {
                    }
                }
            }
        }
        ownAppForeground = false;
        return super.onUnbind(intent);
    }

}
