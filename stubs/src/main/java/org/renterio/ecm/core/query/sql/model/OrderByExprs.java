// Part of the stand-in for the Renterio platform: builds query orders.
package org.renterio.ecm.core.query.sql.model;

import java.util.Map;

public final class OrderByExprs {

    private OrderByExprs() {
    }

    public static Map.Entry<String, Boolean> desc(String field) {
        return Map.entry(field, true);
    }

}
