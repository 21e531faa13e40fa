// Part of the stand-in for the Renterio platform: a query, its equality predicates, its orders and its limit.
package org.renterio.ecm.core.query.sql.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryBuilder {

    /** Field and value that it must equal. */
    private final List<Map.Entry<String, Object>> predicates = new ArrayList<>();

    /** Field and whether it is sorted descending. */
    private final List<Map.Entry<String, Boolean>> orders = new ArrayList<>();

    /** 0 for no limit. */
    private int limit;

    public QueryBuilder predicate(Map.Entry<String, Object> predicate) {
        predicates.add(predicate);
        return this;
    }

    public QueryBuilder and(Map.Entry<String, Object> predicate) {
        return predicate(predicate);
    }

    @SafeVarargs
    public final QueryBuilder orders(Map.Entry<String, Boolean>... orders) {
        this.orders.addAll(List.of(orders));
        return this;
    }

    public QueryBuilder limit(int limit) {
        this.limit = limit;
        return this;
    }

    public List<Map.Entry<String, Object>> predicates() {
        return predicates;
    }

    public List<Map.Entry<String, Boolean>> orders() {
        return orders;
    }

    public int limit() {
        return limit;
    }

}
