// Part of the stand-in for the Renterio platform: the context of an event on a document.
package org.renterio.ecm.core.event.impl;

import java.security.Principal;
import java.util.Map;

import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.event.Event;

public class DocumentEventContext {

    private final CoreSession session;

    private final Principal principal;

    private final DocumentModel sourceDocument;

    /**
     * Starts as an immutable empty map, so the properties change only when setProperties replaces
     * the whole map; the platform's context starts with a mutable one.
     */
    private Map<String, Object> properties = Map.of();

    public DocumentEventContext(CoreSession session, Principal principal, DocumentModel sourceDocument) {
        this.session = session;
        this.principal = principal;
        this.sourceDocument = sourceDocument;
    }

    public CoreSession getCoreSession() {
        return session;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public DocumentModel getSourceDocument() {
        return sourceDocument;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Event newEvent(String name) {
        return new Event(name, this);
    }

}
