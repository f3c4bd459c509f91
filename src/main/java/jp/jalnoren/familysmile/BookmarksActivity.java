/*
 * Hosts two tabs, one for bookmarks in a folder tree and one for history grouped into an
 * expandable list, and lets the user pick an entry to hand back to the calling activity. Choosing
 * an entry sets an ACTION_VIEW result and finishes, while edits run through AddBookmarkActivity
 * under request code 1000, which reloads the bookmark list on return. Context menus follow two
 * paths: from API 24 the long-pressed row's view tag is saved in contextTag, and before API 24 the
 * framework's menu info is used. The URL, title and new-window permission come from the launching
 * intent in onCreate.
 */
package jp.jalnoren.familysmile;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;

import support.DeviceUtils;

/**
 * Shared with the tab, item and dialog listeners, which receive this activity and reach the
 * adapters and helpers below.
 */
public class BookmarksActivity extends TabActivity {
    /**
     * Large-screen layout state last seen, so onConfigurationChanged reapplies orientation only
     * when that state flips.
     */
    private boolean lastMultiWindow;

    BookmarkListAdapter bookmarkAdapter;
    HistoryListAdapter historyAdapter;
    // {group, child} positions of the row whose context menu is open; a negative group marks a bookmark row.
    private int[] contextTag;
    /**
     * Read from the "can_create_new" extra, defaulting to true; it decides whether the "open in
     * new" items are shown.
     */
    private boolean canCreateNew = true;
    private String intentTitle;
    private String intentUrl;

    /**
     * Creates the bookmark adapter and binds it to its ListView; it must run before any code that
     * touches bookmarkAdapter.
     */
    static void initBookmarkList(BookmarksActivity activity) {
        activity.bookmarkAdapter = new BookmarkListAdapter(activity);
        ListView list = (ListView) activity.findViewById(R.id.list_bookmarks);
        list.setAdapter(activity.bookmarkAdapter);
    }

    /**
     * The adapter reloads its data first, then notifies the list so it redraws from the fresh
     * data.
     */
    static void refreshBookmarks(BookmarksActivity activity) {
        activity.bookmarkAdapter.reload();
        activity.bookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * setEmptyView only shows a view that sits in the layout, so the inflated empty text is added
     * to the list's parent first.
     */
    static void initHistoryList(BookmarksActivity activity) {
        activity.historyAdapter = new HistoryListAdapter(activity);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list_history);
        list.setAdapter(activity.historyAdapter);
        TextView emptyView = (TextView) LayoutInflater.from(activity).inflate(R.layout.empty, null);
        emptyView.setText(R.string.history_empty);
        ((ViewGroup)list.getParent()).addView(emptyView);
        list.setEmptyView(emptyView);
    }

    static void refreshHistory(BookmarksActivity activity) {
        activity.historyAdapter.reload();
        activity.historyAdapter.notifyDataSetChanged();
    }

    /**
     * Maps framework menu info to the row's item: a flat position for the bookmark ListView, or a
     * packed group/child position for history. It returns null for any other info type, or when
     * the matching adapter has not been created yet.
     */
    private BookmarkItem getBookmarkForMenuInfo(ContextMenu.ContextMenuInfo menuInfo) {
        BookmarkItem item = null;

        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            if (this.bookmarkAdapter == null) {
                return null;
            }
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            item = (BookmarkItem) this.bookmarkAdapter.getItem(info.position);
        } else if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
            if (this.historyAdapter == null) {
                return null;
            }
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            item = (BookmarkItem) this.historyAdapter.getChild(
                    ExpandableListView.getPackedPositionGroup(info.packedPosition),
                    ExpandableListView.getPackedPositionChild(info.packedPosition));
        }
        return item;
    }

    final String getIntentTitle() {
        return this.intentTitle;
    }

    final String getIntentUrl() {
        return this.intentUrl;
    }

    /**
     * Only loader id 1 triggers this, and only when history has at least one group, so the first
     * group opens and expandGroup never gets a bad index.
     */
    final void expandHistoryGroup(Loader loader) {
        if (loader.getId() == 1) {
            if (this.historyAdapter.getGroupCount() > 0) {
                ExpandableListView historyList = (ExpandableListView) findViewById(R.id.list_history);
                historyList.expandGroup(0);
            }
        }
    }

    /**
     * Sends the entry fields in a "bookmark" bundle, plus "edit" when isEdit is true. Request code
     * 1000 is what onActivityResult checks before it reloads the list.
     */
    final void startAddBookmark(Context context, String url, String title, int id, int parentId, int type, boolean isEdit) {
        Intent intent = new Intent(context, AddBookmarkActivity.class);
        if (isEdit) {
            intent.putExtra("edit", true);
        }

        Bundle bookmark = new Bundle();
        bookmark.putString("title", title);
        bookmark.putString("url", url);
        bookmark.putInt("id", id);
        bookmark.putInt("parent_id", parentId);
        bookmark.putInt("type", type);
        intent.putExtra("bookmark", bookmark);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivityForResult(intent, 1000);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results leave the list as it is.
        if (RESULT_OK == resultCode && 1000 == requestCode) {
            this.bookmarkAdapter.reload();
            this.bookmarkAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is checked again because a configuration change, such as entering
        // multi-window, can change it.
        boolean isNowMultiWindow = DeviceUtils.hasLargeScreenLayout(getApplicationContext());
        if (this.lastMultiWindow != isNowMultiWindow) {
            this.lastMultiWindow = isNowMultiWindow;
            FamilySmile.applyOrientation(this);
        }
    }

    /**
     * Resolves the target item, then runs the chosen action. It returns true when handled and
     * false when no item can be found.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem menuItem) {
        BookmarkItem item;
        // From API 24, menus are built from the saved view tag, not from menu info. A tag with
        // group >= 0 is a history child at {group, child}, and otherwise tag[1] is the bookmark
        // position.
        if (DeviceUtils.isApi24OrLater()) {
            int tag[] = this.contextTag;
            if (tag[0] >= 0) {
                item = (BookmarkItem)this.historyAdapter.getChild(tag[0], tag[1]);
            } else {
                item = (BookmarkItem)this.bookmarkAdapter.getItem(tag[1]);
            }
        } else {
            ContextMenu.ContextMenuInfo menuInfo = menuItem.getMenuInfo();
            item = getBookmarkForMenuInfo(menuInfo);
        }

        if (item == null) {
            return false;
        }

        switch (menuItem.getItemId()) {
            // Both "open" variants return the URL to the caller and finish. The "new" extra marks
            // a request for a new window; if parsing throws, about:blank is returned.
            case R.id.bookmarks_menu_open_new:
            case R.id.history_menu_open_new:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
                    intent.putExtra("new", true);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    setResult(RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank")));
                    finish();
                }
                break;
            case R.id.bookmarks_menu_open:
            case R.id.history_menu_open:
                try {
                    setResult(RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
                    finish();
                } catch (Exception e) {
                    setResult(RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank")));
                    finish();
                }
                break;
            case R.id.bookmarks_menu_delete:
                int id = item.id;
                // Folder status is read before deleting, because the entry and its children are
                // gone afterwards and the toast text depends on it.
                boolean isFolder = BookmarkDao.isFolder(getContentResolver(), id);
                int message = R.string.folder_msg_delete_ng;
                if (BookmarkDao.deleteEntryAndChildren(getApplicationContext(), id)) {
                    message = isFolder? R.string.folder_msg_delete_ok: R.string.bookmark_msg_delete_ok;
                } else {
                    if (isFolder) message = R.string.folder_msg_delete_ng;
                    else message = R.string.bookmark_msg_delete_ng;
                }
                Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show();
                this.bookmarkAdapter.reload();
                this.bookmarkAdapter.notifyDataSetChanged();
                break;
            case R.id.bookmarks_menu_copy:
            case R.id.history_menu_copy:
                DeviceUtils.copyToClipboard(this, item.url);
                break;
            case R.id.bookmarks_menu_edit:
                // Editing passes the entry's own id, parent and type, with isEdit true.
                startAddBookmark(getApplicationContext(), item.url, item.title, item.id, item.parentId, item.type, true);
                break;
            case R.id.history_menu_bookmark:
                // Bookmarking a history entry starts a new record: id, parent and type are 0 and
                // isEdit is false.
                startAddBookmark(getApplicationContext(), item.url, item.title, 0, 0, 0, false);
                break;
            case R.id.bookmarks_menu_homepage:
            case R.id.history_menu_homepage:
                AppSettings settings = AppSettings.getInstance();
                settings.setHomepage(item.url);
                Toast.makeText(this, getString(R.string.bookmarks_msg_homepage), Toast.LENGTH_LONG).show();
                break;
            case R.id.bookmarks_menu_share:
            case R.id.history_menu_share:
                FamilySmile.shareText(this, item.url, item.title);
                break;
            case R.id.history_menu_delete:
                // The history adapter deletes the entry, then reloads and redraws.
                this.historyAdapter.deleteEntry(item.id);
                this.historyAdapter.reload();
                this.historyAdapter.notifyDataSetChanged();
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 35 the layout is set as the content view, with a title and an overflow button.
        // The button's popup mirrors onPrepareOptionsMenu: "clear" on the history tab, enabled
        // only when entries exist, and "new folder" on the bookmarks tab. Clicks are routed to
        // onOptionsItemSelected.
        if (DeviceUtils.isApi35OrLater()) {
            setContentView(R.layout.bookmarks);
            ((TextView)findViewById(R.id.title)).setText(R.string.bookmarks_title);
            final View btn = findViewById(R.id.action_button_overflow);
            final BookmarksActivity activity = this;
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener((View view) -> {
                PopupMenu pm = new PopupMenu(activity, view);
                Menu menu = pm.getMenu();
                pm.getMenuInflater().inflate(R.menu.history, menu);
                TabHost tabs = activity.getTabHost();
                if ("tabHistory".equals(tabs.getCurrentTabTag())) {
                    menu.findItem(R.id.history_menu_clear).setVisible(true);
                    menu.findItem(R.id.history_menu_clear).setEnabled(activity.historyAdapter.hasEntries());
                    menu.findItem(R.id.bookmark_menu_add_new_folder).setVisible(false);
                } else if ("tabBookmarks".equals(tabs.getCurrentTabTag())) {
                    menu.findItem(R.id.history_menu_clear).setVisible(false);
                    menu.findItem(R.id.bookmark_menu_add_new_folder).setVisible(true);
                }
                pm.show();
                pm.setOnMenuItemClickListener((MenuItem item) -> {
                    return activity.onOptionsItemSelected(item);
                });
            });
        }
        this.lastMultiWindow = DeviceUtils.hasLargeScreenLayout(getApplicationContext());
        TabHost tabs = getTabHost();
        // Before API 35 the bookmarks layout is inflated straight into the TabHost's content view,
        // which holds both tab frames.
        if (!DeviceUtils.isApi35OrLater()) {
            LayoutInflater.from(this).inflate(R.layout.bookmarks, tabs.getTabContentView(), true);
        }

        // The tags "tabBookmarks" and "tabHistory" are the strings that onKeyDown and the menu
        // code compare against.
        TabHost.TabSpec spec = tabs.newTabSpec("tabBookmarks");
        spec.setIndicator(getString(R.string.bookmarks_tab_bookmarks), getResources().getDrawable(R.drawable.tab_bookmarks));
        spec.setContent(R.id.frame_bookmarks);
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tabHistory");
        spec.setIndicator(getString(R.string.bookmarks_tab_history), getResources().getDrawable(R.drawable.tab_history));
        spec.setContent(R.id.frame_history);
        tabs.addTab(spec);

        tabs.setOnTabChangedListener(new BookmarksTabChangeListener(this));

        ListView bookmarkList = (ListView) findViewById(R.id.frame_bookmarks).findViewById(R.id.list_bookmarks);
        bookmarkList.setOnItemClickListener(new BookmarkItemClickListener(this));
        // Context menus are registered here only before API 24. From API 24 they are built from
        // each row view's tag.
        if (!DeviceUtils.isApi24OrLater()) {
            bookmarkList.setOnCreateContextMenuListener(this);
        }

        ExpandableListView historyList = (ExpandableListView) findViewById(R.id.frame_history).findViewById(R.id.list_history);
        // From API 24, history uses a plain item click listener; earlier versions use a child
        // click listener, so group headers do not select.
        if (DeviceUtils.isApi24OrLater()) {
            historyList.setOnItemClickListener(new HistoryItemClickListener(this));
        } else {
            historyList.setOnChildClickListener(new HistoryChildClickListener(this));
            historyList.setOnCreateContextMenuListener(this);
        }

        initBookmarkList(this);

        Intent intent = getIntent();
        if (intent != null) {
            // Any failure while reading the extras, including a URL whose scheme hasSafeScheme
            // rejects, discards only the URL. The title and the can_create_new flag stay as read.
            try {
                this.intentTitle = intent.getStringExtra("title");
                this.intentUrl = intent.getStringExtra("url");
                this.canCreateNew = intent.getBooleanExtra("can_create_new", true);

                if (!FamilySmile.hasSafeScheme(this.intentUrl)) {
                    throw new MalformedURLException("Un acceptable scheme");
                }

                intent.getByteArrayExtra("favicon");
            } catch (Exception e) {
                this.intentUrl = null;
            }
        }
        // The default result is cancelled, so leaving without choosing an entry hands nothing
        // back.
        setResult(RESULT_CANCELED);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            // On the bookmarks tab, Back climbs one folder level until both folder and parent id
            // are 0. For example, inside folder 5 whose parent is 0, Back loads folder 0 and
            // consumes the key; at the root it falls through to the default, which closes the
            // activity.
            case KeyEvent.KEYCODE_BACK:
                TabHost tabs = getTabHost();
                if ("tabBookmarks".equals(tabs.getCurrentTabTag())) {
                    if (this.bookmarkAdapter.getFolderId() == 0
                            && this.bookmarkAdapter.getParentId() == 0) {
                        result = super.onKeyDown(keyCode, event);
                    } else {
                        int parentId = this.bookmarkAdapter.getParentId();
                        this.bookmarkAdapter.loadFolder(parentId);
                        this.bookmarkAdapter.notifyDataSetChanged();
                        result = true;
                    }
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        // From API 24 the long-pressed view's tag is stored so onContextItemSelected can find the
        // same row once the menu closes.
        if (DeviceUtils.isApi24OrLater()) {
            this.contextTag = (int[])view.getTag();
            int tag[] = this.contextTag;
            if (tag != null && 0 <= tag[0]) {
                BookmarkItem bookmarkItem = (BookmarkItem)this.historyAdapter.getChild(tag[0], tag[1]);
                if (bookmarkItem == null) return;
                String itemTitle = !"".equals(bookmarkItem.title)? bookmarkItem.title: bookmarkItem.url;
                menu.setHeaderTitle(itemTitle);
                inflater.inflate(R.menu.history_context, menu);
                MenuItem item = menu.findItem(R.id.history_menu_open_new);
                // On a large screen in multi-window mode, "open new" is retitled to the new-tab
                // string.
                if (DeviceUtils.isLargeScreen(getApplicationContext()) && isInMultiWindowMode()) {
                    item.setTitle(R.string.history_menu_open_new_tab);
                }
                item.setVisible(this.canCreateNew);
                item = menu.findItem(R.id.history_menu_share);
                item.setVisible(FamilySmile.hasShareHandler(this));
            } else {
                // Row 0 and the parent-folder row get no menu, matching the same check on the
                // pre-API-24 path.
                if (tag[1] == 0 || bookmarkAdapter.isParentFolderRow(tag[1])) return;
                BookmarkItem bookmarkItem = (BookmarkItem)this.bookmarkAdapter.getItem(this.contextTag[1]);
                if (bookmarkItem == null) return;
                // The header falls back to the URL when the title is empty.
                String title = !"".equals(bookmarkItem.title) ? bookmarkItem.title : bookmarkItem.url;
                menu.setHeaderTitle(title);
                inflater.inflate(R.menu.bookmarks_context, menu);
                MenuItem item;
                // Type 2, the type used when a folder is created, hides open, open-new, share,
                // copy and homepage. Types 1 and 3 show them, with open-new depending on
                // canCreateNew and share on a share handler being present. Other types keep the
                // inflated defaults.
                if (2 == bookmarkItem.type) {
                    item = menu.findItem(R.id.bookmarks_menu_open);
                    item.setVisible(false);
                    item = menu.findItem(R.id.bookmarks_menu_open_new);
                    item.setVisible(false);

                    item = menu.findItem(R.id.bookmarks_menu_share);
                    item.setVisible(false);

                    item = menu.findItem(R.id.bookmarks_menu_copy);
                    item.setVisible(false);

                    item = menu.findItem(R.id.bookmarks_menu_homepage);
                    item.setVisible(false);
                } else if (1 == bookmarkItem.type
                        || 3 == bookmarkItem.type) {
                    item = menu.findItem(R.id.bookmarks_menu_open);
                    item.setVisible(true);
                    item = menu.findItem(R.id.bookmarks_menu_open_new);
                    if (DeviceUtils.isLargeScreen(getApplicationContext()) && isInMultiWindowMode()) {
                        item.setTitle(R.string.bookmarks_menu_open_new_tab);
                    }
                    item.setVisible(this.canCreateNew);
                    item = menu.findItem(R.id.bookmarks_menu_share);
                    item.setVisible(FamilySmile.hasShareHandler(this));
                    item = menu.findItem(R.id.bookmarks_menu_copy);
                    item.setVisible(true);
                    item = menu.findItem(R.id.bookmarks_menu_homepage);
                    item.setVisible(true);
                }
            }
        } else {
        // ExpandableListView extends ListView, so it must be tested first or history rows would
        // take the bookmark branch.
        if (view instanceof ExpandableListView) {
            ExpandableListView.ExpandableListContextMenuInfo listMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            // Long presses on history group headers get no menu; only child rows do.
            if (ExpandableListView.PACKED_POSITION_TYPE_CHILD != ExpandableListView
                    .getPackedPositionType(listMenuInfo.packedPosition)) {
                return;
            }
            BookmarkItem bookmarkItem = getBookmarkForMenuInfo(menuInfo);
            if (bookmarkItem == null) {
                return;
            }
            String title = !"".equals(bookmarkItem.title) ? bookmarkItem.title : bookmarkItem.url;
            menu.setHeaderTitle(title);
            inflater.inflate(R.menu.history_context, menu);
            MenuItem item = menu.findItem(R.id.history_menu_open_new);
            item.setVisible(this.canCreateNew);
            item = menu.findItem(R.id.history_menu_share);
            item.setVisible(FamilySmile.hasShareHandler(this));
        } else if (view instanceof ListView) {
            AdapterView.AdapterContextMenuInfo listMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Position 0 and the parent-folder row have no menu.
            if (listMenuInfo.position == 0
                    || this.bookmarkAdapter.isParentFolderRow(listMenuInfo.position)) {
                return;
            }
            BookmarkItem bookmarkItem = getBookmarkForMenuInfo(menuInfo);
            if (bookmarkItem == null) {
                return;
            }
            String title = !"".equals(bookmarkItem.title) ? bookmarkItem.title : bookmarkItem.url;
            menu.setHeaderTitle(title);
            inflater.inflate(R.menu.bookmarks_context, menu);
            MenuItem item;

            if (2 == bookmarkItem.type) {
                item = menu.findItem(R.id.bookmarks_menu_open);
                item.setVisible(false);
                item = menu.findItem(R.id.bookmarks_menu_open_new);
                item.setVisible(false);

                item = menu.findItem(R.id.bookmarks_menu_share);
                item.setVisible(false);

                item = menu.findItem(R.id.bookmarks_menu_copy);
                item.setVisible(false);

                item = menu.findItem(R.id.bookmarks_menu_homepage);
                item.setVisible(false);
            } else if (1 == bookmarkItem.type
                    || 3 == bookmarkItem.type) {
                item = menu.findItem(R.id.bookmarks_menu_open);
                item.setVisible(true);
                item = menu.findItem(R.id.bookmarks_menu_open_new);
                item.setVisible(this.canCreateNew);

                item = menu.findItem(R.id.bookmarks_menu_share);
                item.setVisible(FamilySmile.hasShareHandler(this));

                item = menu.findItem(R.id.bookmarks_menu_copy);
                item.setVisible(true);

                item = menu.findItem(R.id.bookmarks_menu_homepage);
                item.setVisible(true);
            }
        }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // The same menu serves both tabs; onPrepareOptionsMenu shows or hides its items for the
        // current tab.
        inflater.inflate(R.menu.history, menu);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.bookmark_menu_add_new_folder:
                // The new folder is created under the folder currently shown, with type 2 and
                // empty URL and title.
                startAddBookmark(getApplicationContext(), "", "", 0, this.bookmarkAdapter.getFolderId(), 2, false);
                break;
            case R.id.history_menu_clear:
                // History is cleared only after confirmation: "yes" runs DialogActionListener with
                // code 0, and "no" only closes the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.history_cfm_title_clear)
                        .setMessage(R.string.history_cfm_clear)
                        .setPositiveButton(android.R.string.yes, new DialogActionListener(0, this))
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;

        TabHost tabs = getTabHost();
        if ("tabHistory".equals(tabs.getCurrentTabTag())) {
            MenuItem clear = menu.findItem(R.id.history_menu_clear);
            clear.setVisible(true);
            boolean boolVisible = this.historyAdapter.hasEntries();
            menu.findItem(R.id.history_menu_clear).setEnabled(boolVisible);
            menu.findItem(R.id.bookmark_menu_add_new_folder).setVisible(false);
        } else if ("tabBookmarks".equals(tabs.getCurrentTabTag())) {
            MenuItem clear = menu.findItem(R.id.history_menu_clear);
            clear.setVisible(false);
            menu.findItem(R.id.bookmark_menu_add_new_folder).setVisible(true);
        } else {
            result = false;
        }
        return result;
    }

    @Override
	protected final void onResume() {
        super.onResume();
        // Orientation is reapplied on each resume.
        FamilySmile.applyOrientation(this);
	}

    @Override
    public final void onUserInteraction() {
        try {
            PageLoadManager.getInstance().cancelIdleTimer();
        } catch (IllegalStateException e) {
            Log.e("NS_FamilySmile", "unexpected error.", e);
        }
    }

    @Override
    protected final void onUserLeaveHint() {
        try {
            FamilySmile app = (FamilySmile) getApplication();
            app.setUserLeaving(true);
        } catch (IllegalStateException e) {
        }
    }
}
