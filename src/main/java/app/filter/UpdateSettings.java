/*
 * Holds an update URL with an untyped parameter map and item list. toString prints only the URL
 * and leaves out params and items.
 */
package app.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import filter.model.ServerSettings;

public final class UpdateSettings implements ServerSettings {

	public String url;
	public Map params = new HashMap();
	public ArrayList items = new ArrayList();

	public final String toString() {
		StringBuffer buffer = new StringBuffer(" UpdateUrl\n");
		buffer.append(" " + url + "\n");
		return buffer.toString();
	}
}
