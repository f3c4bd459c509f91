package jp.jalnoren.familysmile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import jp.jalnoren.familysmile.downloads.DownloadDatabase;
import jp.jalnoren.familysmile.downloads.DownloadNotifier;
import jp.jalnoren.familysmile.downloads.DownloadsActivityV11;
import jp.jalnoren.familysmile.downloads.DownloadsServiceV11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadsTest extends RegisteredDevice {
    final int sdk = Build.VERSION.SDK_INT;
    File dir;
    ActivityController<MainActivity> browser;
    MainActivity main;
    Intent restore;
    DownloadsServiceV11 service;

    @Override
    protected void seed(StandInServer.Account account) {
        account.blockUrls.add(server.url() + "/blocked/");
    }

    @Before
    public void openBrowser() {
        ReflectionHelpers.setStaticField(DownloadDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadNotifier.class, "instance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as the platform's, the cookie store has no cookies for data: URLs
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public String getCookie(String url) {
                return url.startsWith("data:") ? null : super.getCookie(url);
            }
        });
        dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        browser = Robolectric.buildActivity(MainActivity.class).setup();
        main = browser.get();
        shadowOf(app).clearNextStartedActivities();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            restore = "restore".equals(i.getStringExtra("action")) ? i : restore;
        }
    }

    /** Each test's downloads end with the service stopping itself. */
    @After
    public void serviceStops() throws InterruptedException {
        if (server.hold != null) {
            server.hold.countDown();
        }
        try {
            await(() -> service == null || shadowOf(service).isStoppedBySelf());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** The app's branches below API 29 (own list, kept records, files in Download) on Robolectric's SDK 35. */
    void belowApi29() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Waits for the download threads, running what they post to the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // what a thread posted before the condition held (as a state update before its notice)
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Hands what the app sent with startService to the download service (created if not running). */
    void deliver(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(DownloadsServiceV11.class).create().get();
        }
        service.onStartCommand(intent, 0, 1);
    }

    void deliver() {
        deliver(shadowOf(app).getNextStartedService());
    }

    void pageDownload(String name, String mime) {
        shadowOf(main.tabManager.getActiveWebView()).getDownloadListener()
                .onDownloadStart(server.url() + name, "UA", null, mime, -1);
    }

    /** Long-press on an image (or image link) and "save". */
    void saveFromContextMenu(String url) {
        WebView web = main.tabManager.getActiveWebView();
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        web.showContextMenu();
        clickItem(R.id.menu_image_save);
    }

    /** Clicks an item of the context menu on screen. */
    static void clickItem(int id) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) {
                items.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OK on the dialog on screen. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** API 29+: the user picks a new document in the Download folder; the app then starts the service. */
    File choose(String name) throws IOException {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        File doc = new File(dir, name);
        doc.createNewFile();
        Uri uri = FileProvider.getUriForFile(app, "jp.jalnoren.familysmile.fileprovider", doc);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        deliver();
        return doc;
    }

    String read(Uri uri) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    Notification notice(int text) {
        for (Notification n : notifications()) {
            if (app.getString(text).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /** The states of the download records. */
    List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(NSDownloadDBProvider.CONTENT_URI, new String[]{"state"}, null, null, null)) {
            while (c.moveToNext()) {
                states.add(c.getInt(0));
            }
        }
        return states;
    }

    @Test
    public void pageDownloadShowsProgressThenSavesTheChosenDocument() throws Exception {
        server.files.put("/files/report.txt", "monthly report".getBytes(StandardCharsets.UTF_8));
        server.hold = new CountDownLatch(1);
        pageDownload("/files/report.txt", "text/plain");
        File doc = choose("report.txt");
        await(() -> notifications().size() == 1);
        server.hold.countDown();
        await(() -> notice(R.string.downloads_notify_succeeded) != null);
        assertEquals("monthly report", read(Uri.fromFile(doc)));
    }

    @Test
    public void savingALinkAsksTheServerForItsTypeFirst() throws Exception {
        server.files.put("/files/photo.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        saveFromContextMenu(server.url() + "/files/photo.png");
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals("image/png", request.getType());
        assertEquals("photo.png", request.getStringExtra(Intent.EXTRA_TITLE));
        File doc = choose("photo.png");
        await(() -> notice(R.string.downloads_notify_succeeded) != null);
        assertEquals(4, doc.length());
    }

    @Test
    public void dataUrlIsDecodedIntoTheDocument() throws Exception {
        saveFromContextMenu("data:image/gif;base64,R0lGODlhAQABAAAAACw=");
        assertEquals("image/gif", shadowOf(main).peekNextStartedActivityForResult().intent.getType());
        File doc = choose("pixel.gif");
        await(() -> notice(R.string.downloads_notify_succeeded) != null);
        assertArrayEquals(Base64.getDecoder().decode("R0lGODlhAQABAAAAACw="), Files.readAllBytes(doc.toPath()));
    }

    @Test
    public void badDataUrlServerErrorAndBlockedUrlEndWithoutAFile() throws Exception {
        saveFromContextMenu("data:image/gif;base64,%%%");
        assertEquals(app.getString(R.string.downloads_err_misc), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        server.failNext("/files/gone.zip", 500, "");
        pageDownload("/files/gone.zip", "application/zip");
        choose("gone.zip");
        await(() -> notice(R.string.downloads_notify_failed) != null);
        // the failure notice opens the system's download list through the browser
        browser.newIntent(shadowOf(notice(R.string.downloads_notify_failed).contentIntent).getSavedIntent());
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(app).getNextStartedActivity().getAction());

        server.files.put("/blocked/game.apk", new byte[]{1, 2, 3});
        pageDownload("/blocked/game.apk", "application/vnd.android.package-archive");
        File doc = choose("game.apk");
        await(() -> notice(R.string.downloads_notify_blocked) != null);
        assertEquals(0, doc.length());
        assertTrue(states().isEmpty());
    }

    @Test
    public void cancelFromTheProgressNotification() throws Exception {
        server.files.put("/files/movie.mp4", new byte[50_000]);
        server.hold = new CountDownLatch(1);
        pageDownload("/files/movie.mp4", "video/mp4");
        choose("movie.mp4");
        await(() -> notifications().size() == 1);
        View progress = notifications().get(0).contentView.apply(app, new FrameLayout(app));
        progress.findViewById(R.id.download_notification_button_cancel).performClick();
        browser.newIntent(shadowOf(app).getNextStartedActivity());
        confirm();
        deliver();
        await(() -> notifications().isEmpty() && states().isEmpty());
    }

    /** The app's download list (below API 29), bound to the running service. */
    ListView openList() throws InterruptedException {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadsServiceV11.class),
                service.onBind(null));
        DownloadsActivityV11 list = Robolectric.buildActivity(DownloadsActivityV11.class,
                new Intent(main, DownloadsActivityV11.class)).setup().get();
        return (ListView) ((FrameLayout) list.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Below API 29: notes.txt downloaded, then lost.txt failed (404). */
    void finishedAndFailedDownloads() throws InterruptedException {
        belowApi29();
        server.files.put("/files/notes.txt", "notes".getBytes(StandardCharsets.UTF_8));
        pageDownload("/files/notes.txt", "text/plain");
        deliver();
        await(() -> notice(R.string.downloads_notify_succeeded) != null);
        server.failNext("/files/lost.txt", 404, "");
        pageDownload("/files/lost.txt", "text/plain");
        deliver();
        await(() -> notice(R.string.downloads_notify_failed) != null);
    }

    @Test
    public void listOpensAndDeletesAFinishedFileAndClearsAFailedOne() throws Exception {
        finishedAndFailedDownloads();
        // the service ignores a delete or clear while the download's thread is still ending
        await(() -> ((Set<?>) ReflectionHelpers.getField(service, "activeTasks")).isEmpty());
        ListView list = openList();
        await(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("notes", read(shadowOf(app).getNextStartedActivity().getData()));
        list.getChildAt(1).showContextMenu();
        clickItem(R.id.downloads_menu_succeeded_delete);
        confirm();
        list.getChildAt(0).showContextMenu();
        clickItem(R.id.downloads_menu_failed_clear);
        await(() -> states().isEmpty());
        assertFalse(new File(dir, "notes.txt").exists());
    }

    @Test
    public void afterAnUpdateToApi29TheBrowsersListDropsOnlyTheFinishedRecordWithoutAUri() throws Exception {
        finishedAndFailedDownloads();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        browser.newIntent(new Intent(app, MainActivity.class).setAction("jp.jalnoren.familysmile.MainActivity.ACTION_VIEW_DOWNLOAD"));
        assertEquals(List.of(545), states());
    }

    @Test
    public void listCancelsOneDownloadThenAll() throws Exception {
        belowApi29();
        server.files.put("/files/a.bin", new byte[10]);
        server.files.put("/files/b.bin", new byte[10]);
        server.hold = new CountDownLatch(1);
        pageDownload("/files/a.bin", null);
        deliver();
        pageDownload("/files/b.bin", null);
        deliver();
        await(() -> notifications().size() == 2);
        ListView list = openList();
        await(() -> list.getChildCount() == 2);
        list.getChildAt(1).showContextMenu();
        clickItem(R.id.downloads_menu_downloading_cancel);
        await(() -> states().size() == 1);
        shadowOf((Activity) list.getContext()).clickMenuItem(R.id.downloads_menu_cancel_all);
        confirm();
        await(() -> states().isEmpty() && notifications().isEmpty());
    }

    NetworkInfo online;

    /** Takes the network away, or gives the first one back. */
    void network(boolean up) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (online == null) online = cm.getActiveNetworkInfo();
        shadowOf(cm).setDefaultNetworkActive(up);
        shadowOf(cm).setActiveNetworkInfo(up ? online : null);
    }

    /** Whether a thread of this class waits for a lock. */
    static boolean waitsForALock(String threadClass) {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getSimpleName().equals(threadClass) && t.getState() == Thread.State.BLOCKED);
    }

    @Test
    public void startAndCancelAllWaitForTheServiceWhileItsDownloadsChange() throws Exception {
        belowApi29();
        server.files.put("/files/a.bin", new byte[10]);
        server.files.put("/files/b.bin", new byte[10]);
        pageDownload("/files/a.bin", null);
        pageDownload("/files/b.bin", null);
        network(false);
        deliver();
        Set<?> pending = ReflectionHelpers.getField(service, "pendingDownloads");
        Set<?> active = ReflectionHelpers.getField(service, "activeTasks");
        await(() -> !pending.isEmpty() && active.isEmpty());
        network(true);
        server.hold = new CountDownLatch(1);
        ListView list = openList();
        // while a thread of the service (as RestoreThread) changes its downloads
        synchronized (service) {
            deliver();
            await(() -> waitsForALock("StartDownloadThread"));
            shadowOf((Activity) list.getContext()).clickMenuItem(R.id.downloads_menu_cancel_all);
            confirm();
            await(() -> waitsForALock("DeletePendingThread"));
        }
        await(() -> states().equals(List.of(0)) && pending.isEmpty() && active.size() == 1);
        server.hold.countDown();
        await(() -> states().equals(List.of(512)));
    }

    @Test
    public void pausedDownloadSurvivesARestartAndResumesOnReconnect() throws Exception {
        server.files.put("/files/map.pdf", "map".getBytes(StandardCharsets.UTF_8));
        pageDownload("/files/map.pdf", "application/pdf");
        network(false);
        File doc = choose("map.pdf");
        await(() -> states().equals(List.of(257)));
        // the app restarts: a new service, and the browser's "restore" at its start
        service.onDestroy();
        service = null;
        deliver(restore);
        network(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, online));
        await(() -> notice(R.string.downloads_notify_succeeded) != null);
        assertEquals("map", read(Uri.fromFile(doc)));
    }

    @Test
    public void listShowsTheStateOfADownloadOfUnknownSize() throws Exception {
        belowApi29();
        server.files.put("/files/radio.mp3", new byte[10]);
        // kept from a server that sent no size, paused when the connection dropped
        ContentValues paused = new ContentValues();
        paused.put("url", server.url() + "/files/radio.mp3");
        paused.put("file_name", "radio.mp3");
        paused.put("dest", dir.getPath());
        paused.put("total_size", -1);
        paused.put("state", 259);
        app.getContentResolver().insert(NSDownloadDBProvider.CONTENT_URI, paused);
        network(false);
        deliver(restore);
        ListView list = openList();
        await(() -> list.getChildCount() == 1);
        assertEquals(app.getString(R.string.downloads_paused),
                ((TextView) list.getChildAt(0).findViewById(R.id.text_progress)).getText().toString());
        network(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, online));
        await(() -> states().equals(List.of(512)));
    }

    @Test
    public void settingsClearsTheKeptDownloads() throws Exception {
        belowApi29();
        saveFromContextMenu("data:text/plain,kept");
        deliver();
        await(() -> notice(R.string.downloads_notify_succeeded) != null);
        // the item of the settings screen below API 29 (prefs.xml); from 29 on the screen drops it
        ConfirmActionPreference clear = new ConfirmActionPreference(app,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "downloads_clear").build());
        clear.onCreateView(new FrameLayout(app));
        assertTrue(clear.isEnabled());
        clear.onDialogClosed(true);
        assertTrue(states().isEmpty());
        assertTrue(notifications().isEmpty());
    }
}
