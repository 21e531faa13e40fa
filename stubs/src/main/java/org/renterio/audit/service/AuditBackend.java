// Part of the stand-in for the Renterio platform: an in-memory audit of the deployed events, and its queries.
package org.renterio.audit.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.renterio.audit.api.LogEntry;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.impl.DocumentEventContext;
import org.renterio.ecm.core.query.sql.model.QueryBuilder;

public class AuditBackend {

    public enum Capability {
        EXTENDED_INFO_SEARCH
    }

    private final Set<String> events = new HashSet<>();

    private final List<LogEntry> entries = new ArrayList<>();

    public boolean hasCapability(Capability capability) {
        return capability == Capability.EXTENDED_INFO_SEARCH;
    }

    /** Deploys an event name to log. */
    public void addEvent(String name) {
        events.add(name);
    }

    /**
     * Logs an event on a document when its name is deployed: category and comment from the event properties of those
     * names, the other properties as the extended info.
     */
    public void logEvent(Event event) {
        if (!events.contains(event.getName()) || !(event.getContext() instanceof DocumentEventContext ctx)) {
            return;
        }
        Map<String, Serializable> extended = new HashMap<>();
        ctx.getProperties().forEach((key, value) -> {
            if (!key.equals("category") && !key.equals("comment")) {
                extended.put(key, (Serializable) value);
            }
        });
        entries.add(new LogEntry(entries.size() + 1, event.getName(), new Date(), ctx.getSourceDocument().getId(),
                ctx.getPrincipal().getName(), (String) ctx.getProperty("category"), (String) ctx.getProperty("comment"),
                extended));
    }

    /** The entries equal to every predicate, sorted by the orders, up to the limit. */
    public List<LogEntry> queryLogs(QueryBuilder query) {
        Comparator<LogEntry> order = (a, b) -> 0;
        for (Map.Entry<String, Boolean> field : query.orders()) {
            Comparator<LogEntry> ascending = Comparator.comparing(entry -> comparable(entry, field.getKey()));
            order = order.thenComparing(field.getValue() ? ascending.reversed() : ascending);
        }
        return entries.stream()
                      .filter(entry -> query.predicates()
                                            .stream()
                                            .allMatch(p -> Objects.equals(field(entry, p.getKey()), p.getValue())))
                      .sorted(order)
                      .limit(query.limit() > 0 ? query.limit() : Long.MAX_VALUE)
                      .toList();
    }

    private static Object field(LogEntry entry, String name) {
        return switch (name) {
            case "id" -> entry.getId();
            case "eventId" -> entry.getEventId();
            case "eventDate" -> entry.getEventDate();
            case "docUUID" -> entry.getDocUUID();
            default -> name.startsWith("extended/") ? entry.getExtended().get(name.substring(9)) : null;
        };
    }

    @SuppressWarnings("unchecked")
    private static Comparable<Object> comparable(LogEntry entry, String name) {
        return (Comparable<Object>) field(entry, name);
    }

}
