package app.filter;

import java.util.ArrayList;

public final class ResultList extends AffiliateRequest {
    public ArrayList items = new ArrayList<>();
}
