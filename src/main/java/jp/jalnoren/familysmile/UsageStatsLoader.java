/*
 * Builds a per-day usage report for the reference day and the seven days before it, querying the
 * web and app stats tables once per day. Each day's list mixes WebUsage and AppUsage entries.
 * Lists are stored under yyyyMMdd keys in date order, since a LinkedHashMap keeps insertion order.
 * Missing app labels are looked up from the package manager and written back, so the call can
 * update the stats table. The method is synchronized on the class.
 */
package jp.jalnoren.familysmile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import app.filter.WebUsage;
import app.filter.AppUsage;

/**
 * １週間分の利用状況を読み出して集計する。
 *
 */
final class UsageStatsLoader
{
	/**
	 * 日付ごとのWebサイトとアプリの利用情報を読み出すメソッド。
	 * @param context
	 * @param time 基準時刻
	 * @return キーが日付文字列、値がWebサイトやアプリの利用情報。リストになっている。
	 */
	static synchronized LinkedHashMap<String, List<Object>> loadWeekUsage(Context context, long time)
	{
		String date = null;
		String dateArgs[] = new String[1];
		Cursor cur = null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);

		// 基準日の7日前から集計を始める。
		calendar.add(Calendar.DATE, -7);

		// Web rows are read as columns 2 and 3 of the WEB table, and cursor indexes 0 and 1 below
		// follow this order. Column 1 of each table is the date both queries match.
		final String[] WEB_PROJECTION = new String[]
		{
			StatsTable.WEB.columns.get(2),
			StatsTable.WEB.columns.get(3)
		};
		// App rows are read as key, label and time, and cursor indexes 0 to 2 below follow this
		// order.
		final String[] APP_PROJECTION = new String[]
		{
			StatsTable.APP.columns.get(2),
			StatsTable.APP.columns.get(3),
			StatsTable.APP.columns.get(4)
		};

		// key:日付、value:URLやアプリの情報が混じったリスト。
		LinkedHashMap<String, List<Object>> weekUsage = new LinkedHashMap<String, List<Object>>();

		ContentResolver resolver = context.getContentResolver();
		// 日付はyyyyMMdd形式の文字列。
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// The calendar steps days in the device's time zone, but every key string is formatted in
		// Tokyo time.
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

		// Example: a reference time on the 10th gives keys from the 3rd through the 10th. date and
		// dateArgs[0] advance only in the loop update, after each day is stored.
		date = sdf.format(calendar.getTimeInMillis());
		dateArgs[0] = date;

		// 8日分を取得する。
		for(int count = 8;(count--) > 0;calendar.add(Calendar.DATE, 1)
				, dateArgs[0] = date = sdf.format(calendar.getTimeInMillis())
		   )
		{
			List<Object> fragmentList = new ArrayList<Object>();

			cur = resolver.query(
					StatsTable.WEB.contentUri,
					WEB_PROJECTION,
					StatsTable.WEB.columns.get(1) + "=?",
					dateArgs,
					null);

			// A null cursor leaves this part of the day empty, and the day is still stored,
			// possibly with an empty list.
			if(cur != null)
			{
				// 日付ごとの検索結果をまとめる。
				while(cur.moveToNext())
				{
					WebUsage sl = new WebUsage();
					sl.text = cur.getString(0);
					sl.count = cur.getInt(1);

					// Rows with null or empty text are dropped.
					if(sl.text == null
							|| sl.text.length() <= 0)
					{
						continue;
					}

					fragmentList.add(sl);
				}
				cur.close();
			}

			/////////////////////////////////////////////////////////////////////////////////////////
			// アプリの利用時間を集計。
			cur = resolver.query(
					StatsTable.APP.contentUri,
					APP_PROJECTION,
					StatsTable.APP.columns.get(1) + "=?",
					dateArgs,
					null);
			if(cur != null)
			{
				while(cur.moveToNext())
				{
					AppUsage te = new AppUsage();
					te.key = cur.getString(0);
					// アプリ名が未登録ならパッケージ情報から取得して保存する。
					te.data = cur.getString(1);
					// If the label lookup throws, it is logged and the package name is used as the
					// label, with nothing written back.
					if(te.data == null)
					{
						try
						{
							PackageManager packageManager = context.getPackageManager();
							ApplicationInfo ai = packageManager.getApplicationInfo(te.key, PackageManager.GET_META_DATA);
							te.data = ai.loadLabel(packageManager).toString();
						}
						catch (Exception e)
						{
							Log.w("NS_FamilySmile", "Failed to retrieve application information.", e);
						}
						if (te.data == null)
						{
							te.data = te.key;
						}
						else
						{
							ContentValues cv = new ContentValues();
							cv.clear();
							cv.put(StatsTable.APP.columns.get(3), te.data);
							// The label is written only for this package and date, so the same
							// package on other days is looked up again when read.
							resolver.update(
									StatsTable.APP.contentUri,
									cv,
									StatsTable.APP.columns.get(2) + "=? AND " + StatsTable.APP.columns.get(1) + "=?",
									new String[]{
											te.key,
											date
									});
						}
					}
					te.time = cur.getInt( 2);
					// The stored time is divided by 1000 and truncated, and any value below 1000
					// becomes 1. Example: 2500 gives 2, while 0 or 999 give 1.
					te.time = (te.time >= 1000)? (te.time / 1000): 1;

					fragmentList.add(te);
				}
				cur.close();
			}

			// The key is this iteration's date, because date changes only in the loop update after
			// this put.
			weekUsage.put(date, fragmentList);
		}

		return weekUsage;
	}
}
