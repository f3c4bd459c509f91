/*
 * Request naming a target filter kind along with a value and a name.
 */
package app.filter;

public final class ReleaseRequest extends AffiliateRequest {
  public FilterKind   target;
  public String       value;
  public String       name;
  public ReleaseRequest() {}
}
