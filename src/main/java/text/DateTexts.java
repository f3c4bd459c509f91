package text;

import android.content.Context;

import java.text.DateFormatSymbols;

/**
 * 日付の表示文字列
 */
public final class DateTexts {

    /** 曜日名(week は Calendar.DAY_OF_WEEK の値) */
    public static String weekdayName(Context context, int week) {
        return new DateFormatSymbols(context.getResources().getConfiguration().locale).getWeekdays()[week];
    }
}
