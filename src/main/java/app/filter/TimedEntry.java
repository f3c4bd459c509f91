package app.filter;

/**
 * タイムスタンプ付きエントリ
 */
public final class TimedEntry {

    /** キー */
    public String key;
    /** データ */
    public String data;
    /** タイムスタンプ */
    public long timestamp;

}
