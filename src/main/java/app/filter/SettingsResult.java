package app.filter;

public final class SettingsResult extends AffiliateRequest {
  public String message;

  public SettingsResult() {
  }
}
