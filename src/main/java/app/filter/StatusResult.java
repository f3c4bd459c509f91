/*
 * HTTP result with a status that starts at -1, and a message.
 */
package app.filter;

import filter.model.HttpResult;

public final class StatusResult
    extends HttpResult {

    public int status = -1;
    public String message;
}
