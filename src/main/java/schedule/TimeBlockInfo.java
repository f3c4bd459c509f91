package schedule;

/**
 * 時間帯制御でブロックする時間帯(曜日は Calendar.DAY_OF_WEEK の値、時は 0-23)
 */
public class TimeBlockInfo {
    public int startWeek;
    public int startHour;
    public int endWeek;
    public int endHour;
}
