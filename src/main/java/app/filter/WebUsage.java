package app.filter;

/**
 * 利用状況：カテゴリごとのWebアクセス件数
 */
public final class WebUsage {

    /** カテゴリ */
    public String text;
    /** 件数 */
    public int count;

}
