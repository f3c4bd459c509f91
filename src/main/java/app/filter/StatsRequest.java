package app.filter;

import java.util.List;
import java.util.Map;

/**
 * リクエスト：利用状況 (日付→WebUsage/AppUsageのリスト)
 */
public final class StatsRequest extends AffiliateRequest {
    public Map<String, List<Object>> usage;
}
