/*
 * Mutable holder for an enabled flag, a mode starting at 1, and a raw value map.
 */
package filter.model;

import java.util.HashMap;

public final class FilterConfig {
    public boolean enabled = false;
    public int mode = 1;
    public HashMap values = new HashMap();
}
