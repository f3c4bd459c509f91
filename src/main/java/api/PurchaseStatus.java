package api;

import filter.model.HttpResult;

/**
 * 購入確認の処理結果
 */
public final class PurchaseStatus extends HttpResult {
    /** 購入済みか否か */
    public boolean purchased;
    /** 結果コード (0 = 正常) */
    public int resultCode = -1;
    /** 契約状態 (10 = 未契約、-1 = 不明) */
    public int contractStatus = -1;
    public String contractCode;
    /** 回線管理情報 */
    public String lineInfo = "";
    public String purchaseData;
    public String signature;
    public String productId;
    public String cancelType;
}
