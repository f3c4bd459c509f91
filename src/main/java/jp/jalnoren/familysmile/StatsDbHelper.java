package jp.jalnoren.familysmile;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class StatsDbHelper extends SQLiteOpenHelper {

    StatsDbHelper(Context context) {
        // Version 2. The version 1 app table had no app_name column.
        super(context, "stats.db", null, 2);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            // Failures are logged, not rethrown, so either table may be missing afterwards.
            db.execSQL(
                    "CREATE TABLE " + StatsTable.APP.prefix + " (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, package_name TEXT, app_name TEXT, time_in_foreground_in_millis INTEGER);"
            );
            db.execSQL(
                    "CREATE TABLE " + StatsTable.WEB.prefix + " (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, category TEXT, hit_count INTEGER);"
            );
        } catch (SQLException exception) {
            Log.e("NS_StatsDBProvider", exception.toString());
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 is handled. If adding the column fails, both tables are
        // dropped and recreated, losing all stored stats.
        if (1 == oldVersion) {
            try {
                db.execSQL("ALTER TABLE " + StatsTable.APP.prefix + " ADD COLUMN app_name TEXT");
            } catch (Exception e) {
                Log.e("NS_StatsDBProvider", e.toString());
                try {
                    db.execSQL("DROP TABLE IF EXISTS " + StatsTable.APP.prefix);
                    db.execSQL("DROP TABLE IF EXISTS " + StatsTable.WEB.prefix);
                } catch (SQLException exception) {
                    Log.e("NS_StatsDBProvider", exception.toString());
                }

                onCreate(db);
            }
        }
    }
}
