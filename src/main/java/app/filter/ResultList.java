package app.filter;

import java.util.ArrayList;

public final class ResultList extends BaseRequest {
    public ArrayList items = new ArrayList<>();
}
