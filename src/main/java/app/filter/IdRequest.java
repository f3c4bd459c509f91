/*
 * Request carrying the user identifier that the token client sends as the ID element.
 */
package app.filter;

import filter.model.Request;

public final class IdRequest extends Request {
    public String userIdentifier;
}
