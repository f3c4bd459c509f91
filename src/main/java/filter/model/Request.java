package filter.model;

/**
 * サーバへ送るリクエストの基底クラス
 */
public abstract class Request {
}
