// Part of the stand-in for the Renterio platform: an entry of the audit, logged for an event.
package org.renterio.audit.api;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class LogEntry {

    private final long id;

    private final String eventId;

    private final Date eventDate;

    private final String docUUID;

    private final String principalName;

    private final String category;

    private final String comment;

    /**
     * Extended values are held here as plain Serializable values, where the platform wraps each in
     * an ExtendedInfo.
     */
    private final Map<String, Serializable> extended;

    public LogEntry(long id, String eventId, Date eventDate, String docUUID, String principalName, String category,
            String comment, Map<String, Serializable> extended) {
        this.id = id;
        this.eventId = eventId;
        this.eventDate = eventDate;
        this.docUUID = docUUID;
        this.principalName = principalName;
        this.category = category;
        this.comment = comment;
        this.extended = extended;
    }

    public long getId() {
        return id;
    }

    public String getEventId() {
        return eventId;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public String getDocUUID() {
        return docUUID;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public String getCategory() {
        return category;
    }

    public String getComment() {
        return comment;
    }

    public Map<String, Serializable> getExtended() {
        return extended;
    }

}
