package app.filter;

import filter.model.HttpResult;
import filter.model.Settings2;

/**
 * 設定取得の処理結果
 */
public final class FilterState extends HttpResult {
    /** 種別ごとの設定 */
    public Settings2 settings;
    /** 全設定 (FilterPreset, FilterSettings, BlockSettings, DeviceCredentials, UpdateSettings) */
    public Settings2[] profiles;
    /** 503の再試行間隔 */
    public int interval;
}
