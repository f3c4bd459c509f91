/*
 * Lists downloads and lets the user open, delete, cancel or clear them. onCreate removes database
 * entries whose files are missing and cancels their notifications. It then builds a ListView over
 * DownloadsAdapter with an empty view and binds DownloadsServiceV11 through serviceConnection.
 * Context menus get the row position differently by API level: from API 24 it comes from the row
 * view's tag and is kept in selectedPosition between onCreateContextMenu and
 * onContextItemSelected. Below API 24 it comes from the menu info. Menu handlers use the service
 * field, which is null-checked only in onPrepareOptionsMenu and onDestroy.
 */
package jp.jalnoren.familysmile.downloads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.jalnoren.familysmile.FamilySmile;
import jp.jalnoren.familysmile.PageLoadManager;
import jp.jalnoren.familysmile.R;
import support.DeviceUtils;

public class DownloadsActivityV11 extends Activity {
    DownloadsAdapter adapter;
    DownloadsServiceV11 service;
    private int selectedPosition;
    private ServiceConnection serviceConnection = new ActivityServiceConnection(this);

    /**
     * From API 24 the file is passed as a FileProvider content URI with a read grant, because file
     * URIs cannot be handed to other apps there. Older versions use a plain file URI. If no app
     * handles the MIME type, a toast is shown instead.
     */
    final void openDownloadedFile(DownloadInfo di) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data = null;
        if (DeviceUtils.isApi24OrLater()) {
            data = FileProvider.getUriForFile(this, "jp.jalnoren.familysmile.fileprovider", di.getFile());
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(di.getFile());
        }
        openIntent.setDataAndType(data, di.mimeType);
        try {
            startActivity(openIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.downloads_err_no_app), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        DownloadInfo di = null;
        // On API 24+ the item comes from selectedPosition, which onCreateContextMenu must have set
        // for this row first.
        if (DeviceUtils.isApi24OrLater()) {
            di = (DownloadInfo) this.adapter.getItem(selectedPosition);
        } else {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            di = (DownloadInfo) this.adapter.getItem(menuInfo.position);
        }

        // A null item reports the selection as not handled.
        if (di == null) {
            return false;
        }

        DownloadNotifier notifier = DownloadNotifier.getInstance(getApplicationContext());

        switch (item.getItemId()) {
            case R.id.downloads_menu_succeeded_delete:
                // Delete only asks for confirmation here; DeleteConfirmListener does the deletion.
                TypedValue tv = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.alertDialogIcon, tv, true);

                new AlertDialog.Builder(this).
                        setIcon(tv.resourceId).
                        setTitle(R.string.downloads_cfm_title_delete).
                        setMessage(di.fileName).
                        setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this, notifier, di)).
                        setNegativeButton(android.R.string.cancel, null).
                        show();
                return true;
            case R.id.downloads_menu_succeeded_open:
                // Each remaining action cancels the item's notification before acting on the item.
                notifier.cancelDownloadNotification(di);
                openDownloadedFile(di);
                return true;
            case R.id.downloads_menu_downloading_cancel:
                notifier.cancelDownloadNotification(di);
                this.service.cancelDownload(di);
                return true;
            case R.id.downloads_menu_failed_clear:
                notifier.cancelDownloadNotification(di);
                this.service.deleteUnlessActive(di);
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each ID returned by removeMissingFiles has its notification cancelled before the list is
        // built.
        ArrayList<Integer> deletedIDs = DownloadDatabase.getInstance(getApplicationContext()).removeMissingFiles();
        DownloadNotifier notifier = DownloadNotifier.getInstance(getApplicationContext());
        for (Integer id : deletedIDs) {
            notifier.cancelNotification(id);
        }
        this.adapter = new DownloadsAdapter(this);
        ListView lv = new ListView(this);
        setContentView(lv);
        lv.setAdapter(this.adapter);
        lv.setOnItemClickListener(new ItemClickListener(this));

        // Below API 24 the ListView itself raises context menus for long-pressed rows. From 24 the
        // position comes from the row view's tag in onCreateContextMenu.
        if (!DeviceUtils.isApi24OrLater()) {
            lv.setOnCreateContextMenuListener(this);
        }

        // The empty view is added to the ListView's parent, which exists only after
        // setContentView. setEmptyView then shows it whenever the adapter has no rows.
        TextView emptyView = (TextView) LayoutInflater.from(this).inflate(R.layout.empty, null);
        emptyView.setText(R.string.downloads_empty);
        ((ViewGroup) lv.getParent()).addView(emptyView);
        lv.setEmptyView(emptyView);

        // A failed bind only logs a warning, and the activity continues.
        if (!bindService(new Intent(this, DownloadsServiceV11.class), this.serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.w("NS_FamilySmile", "Unable to bindService.");
        }

        FamilySmile.applyOrientation(this);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        DownloadInfo di = null;
        if (DeviceUtils.isApi24OrLater()) {
            // The row view's tag must be an Integer position, or the cast fails. The value is
            // saved for onContextItemSelected.
            this.selectedPosition = ((Integer) v.getTag()).intValue();
            di = (DownloadInfo) this.adapter.getItem(this.selectedPosition);
        } else {
            AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            di = (DownloadInfo) this.adapter.getItem(menuinfo.position);
        }

        if (di == null) {
            return;
        }

        // Exactly one menu group is made visible. Downloading is chosen when the service reports
        // the item active; otherwise the item's state chooses succeeded or failed. This requires
        // the service to be bound.
        getMenuInflater().inflate(R.menu.downloads_context, menu);
        menu.setHeaderTitle(di.fileName);

        // state 512 marks a completed download
        menu.setGroupVisible(this.service.isActive(di) ? R.id.downloads_menugroup_downloading
                : 512 == di.state ? R.id.downloads_menugroup_succeeded : R.id.downloads_menugroup_failed, true);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.downloads, menu);
        return true;
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // unbindService is called only after the service is set, because unbinding a connection
        // that was never bound throws IllegalArgumentException.
        if (this.service != null) {
            unbindService(this.serviceConnection);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.downloads_menu_cancel_all:
                // Confirmation appears only when the count is above zero, e.g. 3 downloads puts 3
                // into the message. With zero downloads nothing happens, but the item is still
                // reported as handled.
                int downloadCount = this.service.getDownloadCount();
                if (downloadCount > 0) {
                    TypedValue tv = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.alertDialogIcon, tv, true);

                    new AlertDialog.Builder(this).
                            setIcon(tv.resourceId).
                            setTitle(R.string.downloads_cfm_title_cancel_all).
                            setMessage(getString(R.string.downloads_cfm_cancel_all, new Object[]{Integer.valueOf(downloadCount)})).
                            setPositiveButton(android.R.string.ok, new ClearConfirmListener(this)).
                            setNegativeButton(android.R.string.cancel, null).
                            show();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miClearAll = menu.findItem(R.id.downloads_menu_cancel_all);
        // The item stays disabled while the service is null or has no downloads.
        miClearAll.setEnabled((this.service != null) && (this.service.getDownloadCount() > 0));
        return true;
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
    }

    @Override
    public final void onUserInteraction() {
        // Any user interaction cancels the page-load idle timer. An IllegalStateException from
        // that call is ignored.
        try {
            PageLoadManager.getInstance().cancelIdleTimer();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    protected final void onUserLeaveHint() {
        // Tells the application the user is leaving the activity, and ignores an
        // IllegalStateException.
        try {
            ((FamilySmile) getApplication()).setUserLeaving(true);
        } catch (IllegalStateException e) {
        }
    }
}
