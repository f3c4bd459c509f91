package filter.model;

/**
 * サーバから受け取る設定情報
 */
public interface ServerSettings {
}
