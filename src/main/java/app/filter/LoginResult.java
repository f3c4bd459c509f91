package app.filter;

import filter.model.HttpResult;

public final class LoginResult extends HttpResult {
  public String reason;
  public boolean success3;
  public String message;
}
