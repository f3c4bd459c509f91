package app.filter;

/**
 * 設定・リクエストの種別
 */
public enum FilterKind {
    APP,
    URL,
    SCHEDULE,
    LOGIN
}
