package app.filter;

import filter.model.HttpResult;
import filter.model.ServerSettings;

/**
 * 設定取得の処理結果
 */
public final class FilterState extends HttpResult {
    /** 種別ごとの設定 */
    public ServerSettings settings;
    /** 全設定 (FilterPreset, FilterSettings, BlockSettings, DeviceCredentials, UpdateSettings) */
    public ServerSettings[] profiles;
    /** 503の再試行間隔 */
    public int interval;
}
