/*
 * A named filter preset held in public fields: raw sets of apps, excluded and included URLs,
 * categories and domains, plus a mode (1 by default) and an enabled flag (false by default).
 */
package app.filter;

import java.util.HashSet;
import java.util.Iterator;

import filter.model.ServerSettings;

public final class FilterPreset implements ServerSettings {

    public String name;
    public String label;
    public HashSet apps = new HashSet();
    public HashSet excludedUrls = new HashSet();
    public HashSet includedUrls = new HashSet();
    public HashSet categories = new HashSet();
    public HashSet domains = new HashSet();
    public int mode = 1;
    public boolean enabled = false;

    /**
     * Prints only the name and the apps set, one entry per line after a space. Each app entry must
     * be a String or the cast throws ClassCastException. HashSet order is not fixed, so the app
     * lines may come in any order.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer("Preset:\n");
        buffer.append(" " + name + "\n");
        buffer.append("Apps:\n");
        Iterator iterator = apps.iterator();
        while (iterator.hasNext()) {
            String packageName = (String) iterator.next();
            buffer.append(" " + packageName + "\n");
        }
        return buffer.toString();
    }
}
