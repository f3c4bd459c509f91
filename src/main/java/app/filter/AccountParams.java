/*
 * Request parameters: termId and password, sent as query values by InfoRequest.
 */
package app.filter;

import filter.model.Request;

public final class AccountParams extends Request {
  public String termId;
  public String password;
}
