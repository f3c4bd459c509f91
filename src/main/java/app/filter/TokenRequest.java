package app.filter;

import filter.model.Request;

public final class TokenRequest extends Request {
  /** ログイン用トークン */
  public String token;
}
