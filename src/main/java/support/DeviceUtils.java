package support;

import android.os.Build;

/**
 * 端末情報のユーティリティ
 */
public final class DeviceUtils {

    /** 端末のモデル名 */
    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
