package jp.jalnoren.familysmile;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Schema version 1 of nsbookmarks.db.
 */
final class BookmarkDbHelper extends SQLiteOpenHelper {
    public BookmarkDbHelper(Context context) {
        super(context, "nsbookmarks.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            // A failure is only logged, so the database can be left without the bookmarks table.
            db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, parent_id INTEGER, position INTEGER, title TEXT, url TEXT, visits INTEGER, created_date DOUBLE, modified_date DOUBLE,favicon BLOB);");
        } catch (SQLException e) {
            Log.e("NS_DBProvider", e.toString());
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Upgrading drops every bookmark and recreates an empty table. No rows are carried
            // over.
            db.execSQL("DROP TABLE IF EXISTS bookmarks");
        } catch (SQLException e) {
            Log.e("NS_DBProvider", e.toString());
        }
        onCreate(db);
    }
}
