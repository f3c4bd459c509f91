package app.filter;

/**
 * カテゴリサーバへのコマンド (名前がそのまま "Command" になる)
 */
public enum CategoryCommand {
    CHECK,
    LOG_INCLUDE,
    LOG_EXCLUDE
}
