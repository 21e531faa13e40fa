// Part of the stand-in for the Renterio platform: a property value and whether it is changed since the last save.
package org.renterio.ecm.core.api.model;

public class Property {

    private final Object value;

    private final boolean dirty;

    public Property(Object value, boolean dirty) {
        this.value = value;
        this.dirty = dirty;
    }

    public Object getValue() {
        return value;
    }

    public boolean isDirty() {
        return dirty;
    }

}
