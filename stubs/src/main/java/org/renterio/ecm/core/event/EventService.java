// Part of the stand-in for the Renterio platform: hands events to their deployed listeners, then to the audit.
package org.renterio.ecm.core.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renterio.audit.service.AuditService;
import org.renterio.runtime.api.Framework;

public class EventService {

    private final Map<String, List<EventListener>> listeners = new HashMap<>();

    public void addListener(String eventName, EventListener listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    public void fireEvent(Event event) {
        for (EventListener listener : listeners.getOrDefault(event.getName(), List.of())) {
            listener.handleEvent(event);
        }
        Framework.getService(AuditService.class).getAuditBackend("default").logEvent(event);
    }

}
