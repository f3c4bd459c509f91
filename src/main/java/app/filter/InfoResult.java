/*
 * Outcome of an info call: whether the server answered OK, and its reason.
 */
package app.filter;

import filter.model.HttpResult;

public final class InfoResult extends HttpResult {
  public boolean  ok;
  public String reason;
}
