package app.filter;

import java.util.HashSet;

import filter.model.ServerSettings;

public final class FilterSettings2 implements ServerSettings {
    private int filterLevel;
    private HashSet allowedApps;
    private HashSet blockedApps;
    private HashSet blockedSites;
    private HashSet listedApps;
    private HashSet ratingChangedApps;
    private boolean settingsChanged;
    private String presetName;

    public FilterSettings2() {
        filterLevel = 1;
        settingsChanged = false;
        blockedApps = new HashSet();
        allowedApps = new HashSet();
        ratingChangedApps = new HashSet();
        listedApps = new HashSet();
        blockedSites = new HashSet();
    }

    public void addBlockedApp(String packageName) {
        if (packageName != null) {
            blockedApps.add(packageName);
        }
    }

    public void addBlockedSite(String site) {
        if (site != null) {
            blockedSites.add(site);
        }
    }

    public void addListedApp(String packageName) {
        if (packageName != null) {
            listedApps.add(packageName);
        }
    }

    public void addRatingChangedApp(String packageName) {
        if (packageName != null) {
            ratingChangedApps.add(packageName);
        }
    }

    public void addAllowedApp(String packageName) {
        if (packageName != null) {
            allowedApps.add(packageName);
        }
    }

    public HashSet getAllowApps() {
        return blockedApps;
    }

    public HashSet getDeniedApps() {
        return blockedSites;
    }

    public int getChkApp() {
        return filterLevel;
    }

    public String getPreset() {
        return presetName;
    }

    public HashSet getReleasedApps() {
        return listedApps;
    }

    public HashSet getWarnApps() {
        return ratingChangedApps;
    }

    public HashSet getWhiteAllowApps() {
        return allowedApps;
    }

    public boolean isHashCleared() {
        return settingsChanged;
    }

    public void setFilterLevel(int level) {
        filterLevel = level;
    }

    public void markChanged() {
        settingsChanged = true;
    }

    public void setPresetName(String name) {
        presetName = name;
    }

}
