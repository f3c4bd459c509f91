/*
 * Content provider over the downloads table of a DownloadDbHelper database named downloads.db,
 * opened at version 2 under the nsdownloaddbprovider authority. onCreate builds the URI matcher
 * and the helper. delete, insert, query and update all act on the downloads table regardless of
 * the URI path, and only getType checks the path. SQL errors are logged and reported as 0 or null
 * instead of being thrown to callers.
 */
package jp.jalnoren.familysmile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class NSDownloadDBProvider
        extends
            ContentProvider
{
    public final static Uri DOWNLOAD_URI = Uri
            .parse("content://jp.jalnoren.familysmile.nsdownloaddbprovider/download");
    public final static Uri CONTENT_URI = DOWNLOAD_URI;
    /**
     * Column names of the downloads table, usable as a query projection. _id is the row id that
     * insert appends to DOWNLOAD_URI.
     */
    public final static String PROJECTION[] =
        {"_id",
        "url",
        "file_name",
        "dest",
        "mime_type",
        "total_size",
        "current_size",
        "modified",
        "state",
        "content_uri",
        };

    protected DownloadDbHelper dbHelper;

    private UriMatcher uriMatcher;

    public NSDownloadDBProvider() {
        super();
    }

    @Override
    public final int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        try {
            count = db.delete("downloads", where, whereArgs);
        } catch (Exception ex) {
            android.util.Log.e("NS_DownloadDBProvider", ex.toString());
        }
        // Notification runs whether or not the delete succeeded.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public final String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            // Match code 0 is the download path. UriMatcher.NO_MATCH is -1, so an unmatched URI
            // cannot be mistaken for it. A row URI like .../download/3 is not registered and
            // throws.
            case 0:
                return "vnd.android.cursor.item/jp.jalnoren.familysmile.nsdownloaddbprovider";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long row = 0;
        try {
            // On SQLException nothing is notified and null is returned.
            row = db.insertOrThrow("downloads", null, values);
        } catch (SQLException ex) {
            android.util.Log.e("NS_DownloadDBProvider", ex.toString());
            return null;
        }

        Uri newUri = ContentUris.withAppendedId(DOWNLOAD_URI, row);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    @Override
    public final boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("jp.jalnoren.familysmile.nsdownloaddbprovider",
                "download", 0);
        // The database file name and version number are fixed here rather than inside the helper.
        dbHelper = new DownloadDbHelper(getContext(),
                "downloads.db", null, 2);
        return true;
    }

    @Override
    public final Cursor query(Uri uri,
            String[] projection,
            String where,
            String[] whereArgs,
            String sortOrder) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = null;
        try {
            // Projection, selection and sort order pass through unchanged; any SQL error leaves a
            // null cursor.
            cursor = db.query("downloads", projection, where,
                    whereArgs, null, null, sortOrder);
        } catch (Exception ex) {
            android.util.Log.e("NS_DownloadDBProvider", ex.toString());
        }

        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public final int update(Uri uri, ContentValues values,
            String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int affected = 0;
        try {
            affected = db
                    .update("downloads", values, where, whereArgs);
        } catch (Exception ex) {
            android.util.Log.e("NS_DownloadDBProvider", ex.toString());
        }
        // Observers are notified even if the update threw and affected is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }
}
