package app.filter;

import filter.model.HttpResult;

public final class FilterResponse extends HttpResult {

    public boolean success2;
    public String judge;
}
