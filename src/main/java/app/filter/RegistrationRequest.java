package app.filter;

import java.util.HashMap;
import java.util.Map;

/**
 * リクエスト：端末登録・設定取得・回線管理
 */
public final class RegistrationRequest extends AffiliateRequest {
    public String hashApp;
    public String hashUrl;
    public String hashSch;
    public String model;
    public String carrier;
    public String manufacturer;
    public String osVersion;
    public String phoneNumber;
    public String regId;
    public String preset;
    public String membership;
    public String cannotShrink;
    public String acceptFlag;
    public String needPopular;
    public String accessibility;
    /** インストール済みアプリ (パッケージ名→ラベル) */
    public Map<String, String> apps = new HashMap<String, String>();
    public String accessToken;
    public String termId;
    public String deviceId;
    /** 回線管理 */
    public String contractCode;
    public String contractStatus;
    public String flag;
}
