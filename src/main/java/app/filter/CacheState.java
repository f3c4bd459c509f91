package app.filter;

import java.util.HashSet;
import java.util.Map;

/**
 * キャッシュ情報
 */
public final class CacheState
extends AffiliateRequest {

    /** エントリ */
    public Map entries;
    /** キー */
    public HashSet keys;
    /** 端末ID */
    public String termId;
    /** デバイスID */
    public String deviceId;

}
