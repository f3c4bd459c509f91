package app.filter;

public final class RuleFetchRequest extends AffiliateRequest {
  public String message;

  public RuleFetchRequest() {
  }
}
