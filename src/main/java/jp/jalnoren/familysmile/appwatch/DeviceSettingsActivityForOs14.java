package jp.jalnoren.familysmile.appwatch;

/**
 * Android 14 で使う設定メニュー。動作は DeviceSettingsActivity と同じで、マニフェストの属性だけが異なる。
 */
public class DeviceSettingsActivityForOs14 extends DeviceSettingsActivity {
}
