package app.filter;

import filter.model.Request;

public final class HostRequest extends Request {
  /** 接続先ホスト */
  public String host;
}
