/*
 * Result of a token request: the token text and whether the reply body passed validation.
 */
package app.filter;

import filter.model.HttpResult;

public final class TokenResponse extends HttpResult {
    public String authToken;
    public boolean parsed;
}
