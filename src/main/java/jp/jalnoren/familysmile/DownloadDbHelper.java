package jp.jalnoren.familysmile;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class DownloadDbHelper extends SQLiteOpenHelper {
    public DownloadDbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            // IF NOT EXISTS lets this run against an existing table. Errors are rethrown, so
            // opening the database fails.
            db.execSQL("CREATE TABLE IF NOT EXISTS downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, file_name TEXT, dest TEXT, mime_type TEXT, cookies TEXT, user_agent TEXT, total_size INTEGER, current_size INTEGER, modified BIGINT, state INTEGER, content_uri TEXT);");
        } catch (SQLException e) {
            Log.e("NS_FamilySmile", e.toString());
            throw e;
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Every upgrade, whatever oldVersion is, runs only this one ALTER. A failure is
            // rethrown.
            db.execSQL("ALTER TABLE downloads ADD COLUMN content_uri TEXT;");
        } catch (SQLException e) {
            Log.e("NS_FamilySmile", e.toString());
            throw e;
        }
    }
}
