package app.filter;

import filter.model.HttpResult;

/**
 * 契約者情報の処理結果
 */
public final class ContentsResponse extends HttpResult {
    /** 状態 (0, 9) */
    public int status;
    /** 加入状態 (0, 1, 未登録は10) */
    public int isSubscriber;
    public int version;
    public String fsId;
    public String rule;
    public String carrier;
    public String openId;
    public String subscriberCode;
    public String itemName;
    /** サーバ時刻 (Dateヘッダ) */
    public String dateHeader;
    /** 応答が正しい形式か否か */
    public boolean valid;
}
