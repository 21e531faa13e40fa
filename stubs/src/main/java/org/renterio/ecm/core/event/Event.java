// Part of the stand-in for the Renterio platform: an event, its name and its context.
package org.renterio.ecm.core.event;

public class Event {

    private final String name;

    private final Object context;

    public Event(String name, Object context) {
        this.name = name;
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public Object getContext() {
        return context;
    }

}
