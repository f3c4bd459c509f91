package rules;

/**
 * 警告アプリの状態(SHARED_PREFS_WARN_APPS_STATUS に JSON で保存)
 */
public class AppWarnStatus {
    public String packageName;
    /** 警告を出さない(期限なし) */
    public boolean enabled;
    /** 警告を出さない期限(yyyyMMdd) */
    public int expireDate;
}
