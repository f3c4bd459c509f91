/*
 * Holds a host and password; toString renders them as Host[...], Password[...] followed by a fixed
 * Preset label.
 */
package app.filter;

import filter.model.ServerSettings;

public final class DeviceCredentials implements ServerSettings {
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
