// Part of the stand-in for the Renterio platform: a listener deployed for events by their name.
package org.renterio.ecm.core.event;

public interface EventListener {

    void handleEvent(Event event);

}
