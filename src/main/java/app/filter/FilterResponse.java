/*
 * HTTP result that adds an ok flag and a judge string, with no logic.
 */
package app.filter;

import filter.model.HttpResult;

public final class FilterResponse extends HttpResult {

    public boolean ok;
    public String judge;
}
