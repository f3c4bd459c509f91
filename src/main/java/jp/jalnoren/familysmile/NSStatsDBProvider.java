/*
 * Content provider serving two statistics tables, one for each of StatsTable APP and WEB, each
 * reachable as a table path and as that path with a numeric row id. onCreate registers both URI
 * forms per table and opens the StatsDbHelper database, placing it in device-protected storage
 * when isApi24OrLater holds. tableFor maps each incoming URI to a table name and rejects
 * unregistered URIs. delete, query and update catch that rejection along with their SQL errors,
 * while insert lets it propagate.
 */
package jp.jalnoren.familysmile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import support.DeviceUtils;

public class NSStatsDBProvider extends ContentProvider {
    protected StatsDbHelper dbHelper;

    private UriMatcher uriMatcher;

    public NSStatsDBProvider() {
        super();
    }

    @Override
    public final int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            String table = tableFor(uri);
            count = db.delete(table, where, whereArgs);
        } catch (Exception ex) {
            android.util.Log.e("NS_StatsDBProvider", ex.toString());
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public final String getType(Uri uri) {
        int id = uriMatcher.match(uri);
        // The base path maps to the directory MIME type and the /# path to the item type. Enum
        // order matters only if two constants share an id.
        for (StatsTable table : StatsTable.values()) {
            if (id == table.baseId) {
                return table.dirMimeType;
            }
            if (id == table.altId) {
                return table.itemMimeType;
            }
        }
        throw new IllegalArgumentException("unknown uri : " + uri);
    }

    /**
     * Once the URI matches a registered code, returns its first path segment as the table name.
     * For a row URI the trailing id is dropped and only the leading segment is used. Unmatched
     * URIs throw IllegalArgumentException.
     */
    private String tableFor(Uri uri) {
        int id = uriMatcher.match(uri);
        if (id != UriMatcher.NO_MATCH) {
            for (StatsTable e : StatsTable.values()) {
                if (id == e.baseId || id == e.altId) {
                    return uri.getPathSegments().get(0);
                }
            }
        }
        throw new IllegalArgumentException("unknown uri : " + uri);
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Called outside the try, so an unknown URI throws IllegalArgumentException to the caller
        // instead of returning null.
        String table = tableFor(uri);

        long row = 0;
        try {
            row = db.insertOrThrow(table, null, values);
        } catch (SQLException ex) {
            android.util.Log.e("NS_StatsDBProvider", ex.toString());
            return null;
        }
        // The row id is appended to the URI as given. Row 7 inserted through the APP base path
        // yields that path followed by /7.
        Uri newUri = ContentUris.withAppendedId(uri, row);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    @Override
    public final boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        StatsTable table = StatsTable.APP;
        uriMatcher.addURI("jp.jalnoren.familysmile.statsdbprovider",
                table.prefix, table.baseId);
        // The /# pattern matches only a numeric last segment, which maps to the item code altId.
        uriMatcher.addURI("jp.jalnoren.familysmile.statsdbprovider",
                table.prefix + "/#", table.altId);

        table = StatsTable.WEB;
        uriMatcher.addURI("jp.jalnoren.familysmile.statsdbprovider",
                table.prefix, table.baseId);
        uriMatcher.addURI("jp.jalnoren.familysmile.statsdbprovider",
                table.prefix + "/#", table.altId);

        Context ctx = getContext();
        // On API 24 and later, the helper is built on device-protected storage so the database can
        // be opened before the user unlocks the device after boot.
        if (DeviceUtils.isApi24OrLater()) {
            ctx = ctx.createDeviceProtectedStorageContext();
        }
        dbHelper = new StatsDbHelper(ctx);
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection,
            String where, String[] whereArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Inside the try, so an unknown URI is logged and yields a null cursor.
            String table = tableFor(uri);
            cursor = db
                    .query(table, projection, where, whereArgs, null, null, sortOrder);
        } catch (Exception ex) {
            android.util.Log.e("NS_StatsDBProvider", ex.toString());
        }

        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int affected = 0;
        try {
            // An unknown URI here is logged, returns 0, and still triggers a notification.
            String table = tableFor(uri);
            affected = db.update(table, values, where, whereArgs);
        } catch (Exception ex) {
            android.util.Log.e("NS_StatsDBProvider", ex.toString());
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }
}
