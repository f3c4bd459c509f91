package app.filter;

import java.util.HashSet;

import filter.model.ServerSettings;

public final class AppCheckSettings implements ServerSettings {
    private int chkApp;
    private HashSet whiteAllowApps;
    private HashSet allowApps;
    private HashSet deniedApps;
    private HashSet releasedApps;
    private HashSet warnApps;
    private boolean hashCleared;
    private String preset;

    public AppCheckSettings() {
        chkApp = 1;
        hashCleared = false;
        allowApps = new HashSet();
        whiteAllowApps = new HashSet();
        warnApps = new HashSet();
        releasedApps = new HashSet();
        deniedApps = new HashSet();
    }

    public void addAllowApp(String packageName) {
        if (packageName != null) {
            allowApps.add(packageName);
        }
    }

    public void addDeniedApp(String packageName) {
        if (packageName != null) {
            deniedApps.add(packageName);
        }
    }

    public void addReleasedApp(String packageName) {
        if (packageName != null) {
            releasedApps.add(packageName);
        }
    }

    public void addWarnApp(String packageName) {
        if (packageName != null) {
            warnApps.add(packageName);
        }
    }

    public void addWhiteAllowApp(String packageName) {
        if (packageName != null) {
            whiteAllowApps.add(packageName);
        }
    }

    public HashSet getAllowApps() {
        return allowApps;
    }

    public HashSet getDeniedApps() {
        return deniedApps;
    }

    public int getChkApp() {
        return chkApp;
    }

    public String getPreset() {
        return preset;
    }

    public HashSet getReleasedApps() {
        return releasedApps;
    }

    public HashSet getWarnApps() {
        return warnApps;
    }

    public HashSet getWhiteAllowApps() {
        return whiteAllowApps;
    }

    public boolean isHashCleared() {
        return hashCleared;
    }

    public void setChkApp(int level) {
        chkApp = level;
    }

    public void markHashCleared() {
        hashCleared = true;
    }

    public void setPreset(String name) {
        preset = name;
    }

}
