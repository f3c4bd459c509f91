package api;

import app.filter.AffiliateRequest;

/**
 * リクエスト：サービスログイン (購入情報付き)
 */
public final class LoginRequest extends AffiliateRequest {
    public String termId;
    public String purchaseData;
    public String signature;
    public String productId;
    public String cancelType;
    public String deviceId;
}
