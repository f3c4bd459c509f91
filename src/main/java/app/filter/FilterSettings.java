/*
 * Settings holder that the settings client creates for URL-kind requests. toString renders the
 * host, password, preset and both URI lists as a sectioned text block, with each value on its own
 * line indented by one space.
 */
package app.filter;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import filter.model.ServerSettings;

public final class FilterSettings implements ServerSettings {
    public String accountName;
    public boolean enabled = false;
    /**
     * Items must be Uri values; toString casts each element, so any other type throws
     * ClassCastException.
     */
    public List exceptions = new ArrayList();
    public String host;
    public int mode = 0;
    public String password;
    public String preset;
    /**
     * Same rule as exceptions: each element is cast to Uri when printed.
     */
    public List restrains = new ArrayList();

    @Override
    public final String toString() {
        // With host h, password w, preset p, no exceptions and one restrain r, the text is
        // "Host:\n h\nPassword:\n w\nPreset:\n p\nExceptions:\nRestrains:\n r\n".
        StringBuffer stringBuffer = new StringBuffer("Host:\n");
        stringBuffer.append(" " + this.host + "\n");
        stringBuffer.append("Password:\n");
        stringBuffer.append(" " + this.password + "\n");
        stringBuffer.append("Preset:\n");
        stringBuffer.append(" " + this.preset + "\n");
        stringBuffer.append("Exceptions:\n");
        Iterator iterator = this.exceptions.iterator();
        while (iterator.hasNext()) {
            stringBuffer.append(" " + ((Uri) iterator.next()) + "\n");
        }
        stringBuffer.append("Restrains:\n");
        Iterator it = this.restrains.iterator();
        while (it.hasNext()) {
            stringBuffer.append(" " + ((Uri) it.next()) + "\n");
        }
        return stringBuffer.toString();
    }
}
