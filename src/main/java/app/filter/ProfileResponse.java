package app.filter;

public final class ProfileResponse extends AffiliateRequest {
  public FilterKind   config;
  public String       url;
  public String       message;
  public ProfileResponse() {}
}
