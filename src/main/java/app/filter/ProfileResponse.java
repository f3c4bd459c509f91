package app.filter;

public final class ProfileResponse extends AffiliateRequest {
  public FilterKind   target;
  public String       value;
  public String       name;
  public ProfileResponse() {}
}
