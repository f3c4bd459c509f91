/*
 * Holds the item, carrier, openid and subscriber values that VegaHostRequest writes into its
 * parameter XML, next to the inherited affiliate key and version.
 */
package app.filter;

public final class ParameterRequest extends AffiliateRequest {

    public String itemName;
    public String carrierId;
    public String openId;
    public String subscriberCode;
}
