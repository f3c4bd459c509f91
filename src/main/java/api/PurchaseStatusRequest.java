package api;

import filter.model.Request;

/**
 * リクエスト：購入確認
 */
public final class PurchaseStatusRequest extends Request {
    public String termId;
}
