/*
 * Base for server requests. It holds the endpoint, rewrites a String endpoint through serverUrl at
 * construction, and supplies a shared User-Agent built from the device maker and model. Subclasses
 * build the XML request document.
 */
package filter.model;

import android.os.Build;

import org.w3c.dom.Document;

import support.DeviceUtils;

public abstract class FilterRequest {
    protected Object endpoint;

    /** 設定: 全サーバURLの向け先 (例 "http://127.0.0.1:8080")。未設定ならコード上のURLのまま */
    public static final String SERVER_SETTING = "familysmile.server";

    public FilterRequest(Object endpoint) {
        this.endpoint = endpoint instanceof String ? serverUrl((String) endpoint) : endpoint;
    }

    /** 設定があれば、URLのパス以降をそのままに向け先サーバへ置き換える */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_SETTING);
        if (server == null || url == null) {
            return url;
        }
        int host = url.indexOf("://");
        int path = url.indexOf('/', host < 0 ? 0 : host + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    protected static String userAgent() {
        return "FamilySmile/2.0 (Android; " + Build.MANUFACTURER + " " + DeviceUtils.getDeviceModel() + ")";
    }

    /**
     * Replaces the endpoint with the payload object directly, without any server rewrite.
     */
    public void setPayload(ServerSettings payload) {
        this.endpoint = payload;
    }

    protected abstract Document buildDocument(Request request);
}
