package app.filter;

import filter.model.Settings2;

public final class DeviceCredentials implements Settings2 {
  /** デバイス名 */
  public String host;
  /** パスワード */
  public String password;

@Override
public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Host[").append(host);
    sb.append("], Password[").append(password);
    sb.append("], Preset[").append("Automatic/NSALL]");
    return sb.toString();
}
}
