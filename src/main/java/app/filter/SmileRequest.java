package app.filter;

/**
 * リクエスト：文字列情報付き
 */
public final class SmileRequest
extends AffiliateRequest {

    /** 情報 */
    public String value;
}
