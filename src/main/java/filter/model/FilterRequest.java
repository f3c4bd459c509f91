package filter.model;

import android.os.Build;

import org.w3c.dom.Document;

import support.DeviceUtils;

public abstract class FilterRequest {
    protected Object endpoint;

    public FilterRequest(Object endpoint) {
        this.endpoint = endpoint;
    }

    protected static String userAgent() {
        return "FamilySmile/2.0 (Android; " + Build.MANUFACTURER + " " + DeviceUtils.getDeviceModel() + ")";
    }

    public void setPayload(Settings2 payload) {
        this.endpoint = payload;
    }

    protected abstract Document buildDocument(Request request);
}
