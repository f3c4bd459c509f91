package app.filter;

/**
 * 件数付きエントリ
 */
public final class ParamEntry {

    /** テキスト */
    public String text;
    /** 件数 */
    public int code;

}
