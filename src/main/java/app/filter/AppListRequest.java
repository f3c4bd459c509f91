package app.filter;

import java.util.HashSet;
import java.util.Map;

/**
 * リクエスト：アプリ一覧
 */
public final class AppListRequest
extends AffiliateRequest {

    /** インストール済みアプリ (パッケージ名→ラベル) */
    public Map apps;
    /** 予約アプリ */
    public HashSet reserveApps;
    /** 端末ID */
    public String termId;
    /** デバイスID */
    public String deviceId;

}
