package app.filter;

import java.util.HashMap;
import java.util.HashSet;

/**
 * キャッシュ情報
 */
public final class CacheState
extends AffiliateRequest {

    /** エントリ */
    public HashMap entries;
    /** キー */
    public HashSet keys;

}
