package app.filter;

/**
 * 利用状況：アプリごとの前面表示時間
 */
public final class AppUsage {

    /** パッケージ名 */
    public String key;
    /** アプリ名 */
    public String data;
    /** 前面表示時間(秒) */
    public long time;

}
