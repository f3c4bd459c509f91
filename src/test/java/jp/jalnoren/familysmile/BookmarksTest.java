package jp.jalnoren.familysmile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import support.DeviceUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BookmarksTest extends RegisteredDevice {
    static final String PORTAL = "https://portal.example/", SUPPORT = "https://support.example/", PAGE = "https://page.example/a";
    MainActivity main;
    ShadowActivity.IntentForResult opened;

    @Before
    public void startMain() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void forgetMain() throws ReflectiveOperationException {
        // PageLoadManager keeps the process's first MainActivity: don't hand this test's (maybe tablet) one on
        Field instance = PageLoadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DeviceUtils.largeScreenCache = null;
    }

    BookmarksActivity bookmarks() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bookmarks));
        opened = shadowOf(main).getNextStartedActivityForResult();
        BookmarksActivity b = Robolectric.buildActivity(BookmarksActivity.class, opened.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return b;
    }

    static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list.getChildAt(position);
    }

    static ListView list(BookmarksActivity b) {
        return b.findViewById(R.id.list_bookmarks);
    }

    static int find(ListView list, String title) {
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            BookmarkItem item = (BookmarkItem) list.getAdapter().getItem(i);
            if (item != null && title.equals(item.title)) return i;
        }
        return -1;
    }

    static void context(BookmarksActivity b, ListView list, int position, int itemId) {
        b.openContextMenu(row(list, position));
        b.onContextItemSelected(new RoboMenuItem(itemId));
    }

    static void click(View row) {
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void overflow(BookmarksActivity b, int itemId) {
        b.findViewById(R.id.action_button_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    void returnTo(BookmarksActivity b) {
        shadowOf(main).receiveResult(opened.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    String loaded() {
        return shadowOf(main.tabManager.getActiveWebView()).getLastLoadedUrl();
    }

    /** Saves the AddBookmarkActivity the given activity started, with the given title, returning it finished. */
    static AddBookmarkActivity save(Activity from, String title) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        AddBookmarkActivity add = Robolectric.buildActivity(AddBookmarkActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.edit_title)).setText(title);
        add.findViewById(R.id.button_ok).performClick();
        return add;
    }

    List<String> rows(String where) {
        List<String> r = new ArrayList<>();
        Cursor c = app.getContentResolver().query(NSDBProvider.CONTENT_URI, null, where, null, "id ASC");
        while (c.moveToNext()) r.add(c.getInt(1) + ":" + c.getString(4) + ":" + c.getInt(6) + ":" + c.getBlob(9).length);
        c.close();
        return r;
    }

    // --- bookmarks list ---

    @Test
    public void listShowsTheDefaultsSeededOnceOpensFoldersAndABookmarkInTheCurrentTab() {
        Robolectric.buildActivity(MainActivity.class).setup();
        BookmarksActivity b = bookmarks();
        ListView list = list(b);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(PORTAL, ((BookmarkItem) list.getAdapter().getItem(1)).url);

        BookmarkDao.addBookmark(app.getContentResolver(), 1, folder(0, "Folder"), "Inner", PAGE);
        ShadowLooper.idleMainLooper();
        click(row(list, 4));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Inner", ((BookmarkItem) list.getAdapter().getItem(2)).title);
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(5, list.getAdapter().getCount());

        click(row(list, 2));
        assertTrue(b.isFinishing());
        returnTo(b);
        assertEquals(SUPPORT, loaded());
        assertEquals(1, main.tabManager.size());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletButtonOpensTheListAndAContextMenuOpensInANewTab() {
        main.findViewById(R.id.btn_bookmark).performClick();
        opened = shadowOf(main).getNextStartedActivityForResult();
        BookmarksActivity b = Robolectric.buildActivity(BookmarksActivity.class, opened.intent).setup().get();
        ShadowLooper.idleMainLooper();
        context(b, list(b), 1, R.id.bookmarks_menu_open_new);
        returnTo(b);
        assertEquals(2, main.tabManager.size());
        assertEquals(PORTAL, loaded());
        visit(PAGE, "Page A");
        assertEquals("0:Page A:1", rows("type=0").get(0).substring(0, 10));
    }

    @Test
    public void aPageWithoutAWebAddressIsNotOfferedAndFullWindowsOfferNoNewOne() {
        for (int i = 1; i < 8; i++) main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        main.tabManager.getActiveWebView().loadUrl("file:///android_asset/term/device-administration.html");
        BookmarksActivity b = bookmarks();
        assertEquals("", ((TextView) row(list(b), 0).findViewById(R.id.text_url)).getText().toString());
        ContextMenuBuilder menu = new ContextMenuBuilder(b);
        b.onCreateContextMenu(menu, row(list(b), 1), null);
        assertFalse(menu.findItem(R.id.bookmarks_menu_open_new).isVisible());
    }

    // --- add, edit, delete, folders ---

    @Test
    public void addFromTheListRowAndFromThePageMenu() {
        BookmarksActivity b = bookmarks();
        list(b).performItemClick(row(list(b), 0), 0, 0);
        ShadowActivity.IntentForResult add = shadowOf(b).peekNextStartedActivityForResult();
        assertEquals(1000, add.requestCode);
        AddBookmarkActivity a = save(b, "Home");
        assertEquals("http://www.google.com/", a.urlEdit.getText().toString());
        shadowOf(b).receiveResult(add.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals("Home", ((BookmarkItem) list(b).getAdapter().getItem(4)).title);

        main.tabManager.getActiveWebView().loadUrl(PAGE);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_bookmark));
        save(main, "Page");
        assertEquals(List.of("1:Page:0:0"), rows("url='" + PAGE + "'"));
    }

    @Test
    public void newFolderThenEditMovesABookmarkIntoItAndDeletingTheFolderTakesItsBookmarks() {
        BookmarksActivity b = bookmarks();
        overflow(b, R.id.bookmark_menu_add_new_folder);
        save(b, "Kids");
        assertEquals(List.of("2:Kids:0:0"), rows("type=2"));
        b.onActivityResult(1000, Activity.RESULT_OK, null);
        ListView list = list(b);

        context(b, list, find(list, app.getString(R.string.au_portal_site_title)), R.id.bookmarks_menu_edit);
        Intent edit = shadowOf(b).getNextStartedActivity();
        AddBookmarkActivity add = Robolectric.buildActivity(AddBookmarkActivity.class, edit).setup().get();
        click(add.findViewById(R.id.spinner_folder));
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        BookmarkFoldersActivity folders = Robolectric.buildActivity(BookmarkFoldersActivity.class, pick.intent).setup().get();
        folders.getListView().performItemClick(null, 1, 1);
        shadowOf(add).receiveResult(pick.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        ((EditText) add.findViewById(R.id.edit_title)).setText("Portal");
        add.findViewById(R.id.button_ok).performClick();
        b.onActivityResult(1000, Activity.RESULT_OK, null);
        assertEquals(4, list.getAdapter().getCount());

        context(b, list, find(list, "Kids"), R.id.bookmarks_menu_delete);
        assertEquals(List.of(), rows("type=2 OR title='Portal'"));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void bookmarkSetAsHomepageSharedAndCopied() {
        BookmarksActivity b = bookmarks();
        context(b, list(b), 1, R.id.bookmarks_menu_homepage);
        assertEquals(PORTAL, AppSettings.getInstance().getHomepage());
        context(b, list(b), 2, R.id.bookmarks_menu_share);
        Intent share = shadowOf(b).getNextStartedActivity();
        assertEquals(SUPPORT, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        context(b, list(b), 3, R.id.bookmarks_menu_copy);
        assertEquals("https://www.google.co.jp/", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    // --- history ---

    void visit(String url, String title) {
        WebView wv = main.tabManager.getActiveWebView();
        wv.loadUrl(url);
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        shadowOf(wv).getWebViewClient().doUpdateVisitedHistory(wv, url, false);
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, title);
        shadowOf(wv).getWebChromeClient().onReceivedIcon(wv, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pageLoadsRecordTitleVisitsAndFavicon() {
        visit(PAGE, "Page A");
        assertEquals("0:Page A:1", rows("type=0").get(0).substring(0, 10));
        assertNotEquals("0", rows("type=0").get(0).substring(11));
        visit(PAGE, "Page A2");
        assertEquals("0:Page A2:2", rows("type=0").get(0).substring(0, 11));
        visit(PORTAL, "Portal");
        assertTrue(rows("url='" + PORTAL + "'").get(0).startsWith("3:" + app.getString(R.string.au_portal_site_title) + ":1:"));
    }

    @Test
    public void historyListGroupsByDateOpensDeletesAndClears() {
        visit(PORTAL, "Portal");
        ContentValues old = new ContentValues();
        old.put("type", 0);
        old.put("title", "Old");
        old.put("url", PAGE);
        old.put("modified_date", System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        app.getContentResolver().insert(NSDBProvider.CONTENT_URI, old);

        BookmarksActivity b = bookmarks();
        b.getTabHost().setCurrentTabByTag("tabHistory");
        ShadowLooper.idleMainLooper();
        ExpandableListView list = b.findViewById(R.id.list_history);
        assertEquals(2, b.historyAdapter.getGroupCount());
        assertEquals(PAGE, ((BookmarkItem) b.historyAdapter.getChild(1, 0)).url);

        context(b, list, 1, R.id.history_menu_homepage);
        assertEquals(PORTAL, AppSettings.getInstance().getHomepage());
        context(b, list, 1, R.id.history_menu_delete);
        assertTrue(rows("url='" + PORTAL + "'").get(0).startsWith("1:"));
        assertEquals(1, b.historyAdapter.getGroupCount());

        click(row(list, 1));
        returnTo(b);
        assertEquals(PAGE, loaded());

        b = bookmarks();
        b.getTabHost().setCurrentTabByTag("tabHistory");
        overflow(b, R.id.history_menu_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(b.historyAdapter.hasEntries());
        assertEquals(List.of(), rows("type=0"));
    }

    @Test
    public void anInsertThatFailsGivesNoRow() {
        ContentValues bad = new ContentValues();
        bad.put("colour", "red");
        assertNull(app.getContentResolver().insert(NSDBProvider.CONTENT_URI, bad));
    }

    // --- rules ---

    int folder(int parent, String title) {
        BookmarkDao.addBookmark(app.getContentResolver(), 2, parent, title, "");
        Cursor c = app.getContentResolver().query(NSDBProvider.CONTENT_URI, null, "title=?", new String[]{title}, null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    @Test
    public void foldersMoveNeitherIntoThemselvesNorTheirSubfoldersNorBeyondFourLevels() {
        int a = folder(0, "A"), b = folder(a, "B");
        folder(folder(b, "B1"), "B2");
        folder(0, "C");
        BookmarksActivity list = bookmarks();
        context(list, list(list), find(list(list), "A"), R.id.bookmarks_menu_edit);
        AddBookmarkActivity add = Robolectric.buildActivity(AddBookmarkActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        click(add.findViewById(R.id.spinner_folder));
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        BookmarkFoldersActivity folders = Robolectric.buildActivity(BookmarkFoldersActivity.class, pick.intent).setup().get();
        assertEquals(2, folders.getListAdapter().getCount());
        assertEquals("    C", folders.getListAdapter().getItem(1));
        folders.getListView().performItemClick(null, 1, 1);
        shadowOf(add).receiveResult(pick.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        add.findViewById(R.id.button_ok).performClick();
        assertEquals(app.getString(R.string.folder_msg_update_ng_layer_over), ShadowToast.getTextOfLatestToast());
        assertEquals(2, BookmarkDao.getAncestorCount(app.getContentResolver(), a)); // A stays at the top

        for (String name : new String[]{"A", "B", "B1", "B2"}) list(list).performItemClick(null, find(list(list), name), 0);
        overflow(list, R.id.bookmark_menu_add_new_folder);
        save(list, "B3");
        assertEquals(app.getString(R.string.folder_msg_save_ng_layer_over), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows("title='B3'"));
    }
}
