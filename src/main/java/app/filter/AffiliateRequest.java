package app.filter;

import filter.model.Request;

/**
 * リクエスト：アフィリエイトキー付き
 */
public abstract class AffiliateRequest extends Request {
    /** アフィリエイトキー */
    public String affiliateKey;
    /** アプリのバージョン */
    public String version;
    /** アカウントID */
    public String accountId;
}
