/*
 * Request payload that carries a single URL string in a public field.
 */
package app.filter;

import filter.model.Request;

public final class UrlRequest extends Request {
    public String url;
}
