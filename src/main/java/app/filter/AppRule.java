/*
 * Holds one app rule: a package name, a list of app names kept free of duplicates, an order, four
 * on/off flags and an enabled flag. The four flag setters take Integer codes and turn 1 into true
 * and any other value into false, while setEnabled takes a boolean directly. PopularAppsRequest
 * reads the first app name and the block flag when it writes each rule into its request.
 */
package app.filter;

import filter.model.ServerSettings;

import java.util.ArrayList;
import java.util.Iterator;

public final class AppRule
    implements ServerSettings
{
    private String packageName;
    /**
     * Raw list whose elements must be Strings, because toString casts each one to String.
     */
    private ArrayList appNames;
    private boolean block;
    private boolean hide;
    private boolean cautionSns;
    private boolean ratingBlock;
    /**
     * Stays null until setOrder is called, and toString then prints "null".
     */
    private Integer order;
    private boolean enabled;

    public AppRule() {
        appNames = new ArrayList();
        block = false;
        hide = false;
        cautionSns = false;
        ratingBlock = false;
        enabled = false;
    }

    /**
     * contains compares with equals, so adding "A" twice leaves a single "A".
     */
    public final void addAppName(String s) {
        if(appNames.contains(s))
            return;
        else
            appNames.add(s);
    }

    /**
     * Returns the live list, so changes made through it change this rule; PopularAppsRequest reads
     * index 0, so the list must not be empty there.
     */
    public final ArrayList getAppNames() {
        return appNames;
    }

    public final Integer getOrder() {
        return order;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final boolean isBlock() {
        return block;
    }

    public final boolean isCautionSns() {
        return cautionSns;
    }

    public final boolean isHide() {
        return hide;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isRatingBlock() {
        return ratingBlock;
    }

    /**
     * Stores the given list itself, so the duplicate check in addAppName does not apply to its
     * contents.
     */
    public final void setAppNames(ArrayList arraylist) {
        appNames = arraylist;
    }

    /**
     * 1 gives true and any other number gives false; a null argument throws NullPointerException
     * when it is unboxed for the comparison, and setCautionSns, setHide and setRatingBlock behave
     * the same way.
     */
    public final void setBlock(Integer integer) {
        if(1 == integer)
            block = true;
        else
            block = false;
    }

    public final void setCautionSns(Integer integer) {
        if(1 == integer)
            cautionSns = true;
        else
            cautionSns = false;
    }

    public final void setHide(Integer integer) {
        if(1 == integer)
            hide = true;
        else
            hide = false;
    }

    public final void setEnabled(boolean flag) {
        enabled = flag;
    }

    public final void setOrder(Integer integer) {
        order = integer;
    }

    public final void setPackageName(String s) {
        packageName = s;
    }

    public final void setRatingBlock(Integer integer) {
        if(1 == integer)
            ratingBlock = true;
        else
            ratingBlock = false;
    }

    /**
     * Prints each label on its own line followed by its value on the next line, each prefixed with
     * a space, and lists every app name in list order; the enabled flag is not printed.
     */
    public final String toString() {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(" Package Name").append("\n");
        stringbuffer.append(" " + packageName + "\n");

        stringbuffer.append(" App Name").append("\n");
        for(Iterator it = appNames.iterator(); it.hasNext();) {
            stringbuffer.append(" " + ((String)it.next()) + "\n");
        }
        stringbuffer.append(" " + "Order").append("\n");

        stringbuffer.append(" " + ((order)) + "\n");
        stringbuffer.append(" " + "isBlock").append("\n");
        stringbuffer.append(" " + String.valueOf(block) + "\n");

        stringbuffer.append(" " + "isHide").append("\n");
        stringbuffer.append(" " + String.valueOf(hide) + "\n");
        stringbuffer.append(" " + "isCautionSns").append("\n");
        stringbuffer.append(" " + String.valueOf(cautionSns) + "\n");
        stringbuffer.append(" " + "isRatingBlock").append("\n");
        stringbuffer.append(" " + String.valueOf(ratingBlock) + "\n");

        return stringbuffer.toString();
    }
}
