/*
 * HTTP result carrying termId, a parsed flag and a message.
 */
package app.filter;

import filter.model.HttpResult;

public final class LoginResult extends HttpResult {
  public String termId;
  public boolean parsed;
  public String message;
}
