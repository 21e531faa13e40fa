// Part of the stand-in for the Renterio platform: builds query predicates.
package org.renterio.ecm.core.query.sql.model;

import java.util.Map;

public final class Predicates {

    private Predicates() {
    }

    public static Map.Entry<String, Object> eq(String field, Object value) {
        return Map.entry(field, value);
    }

}
