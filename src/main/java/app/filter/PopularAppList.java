/*
 * Adds a public, initially empty list of items to AffiliateRequest.
 */
package app.filter;

import java.util.ArrayList;

public final class PopularAppList extends AffiliateRequest {
    public ArrayList items = new ArrayList<>();
}
