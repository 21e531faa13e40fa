// Part of the stand-in for the Renterio platform: a document, its properties by xpath and its readers.
package org.renterio.ecm.core.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.renterio.ecm.core.api.model.Property;
import org.renterio.ecm.platform.routing.core.impl.GraphRoute;

/**
 * An xpath that was never set gives a property with a null value, and any xpath is accepted
 * without a check against a schema, where the platform throws for a property that no schema of the
 * document defines.
 */
public class DocumentModel {

    private final CoreSession session;

    String id;

    private final DocumentRef parentRef;

    private final String name;

    private final String type;

    private String lifeCycleState = "project";

    private final Set<String> facets = new HashSet<>();

    final Set<String> readers = new HashSet<>();

    final Map<String, Property> properties = new HashMap<>();

    DocumentModel(CoreSession session, String id, DocumentRef parentRef, String name, String type) {
        this.session = session;
        this.id = id;
        this.parentRef = parentRef;
        this.name = name;
        this.type = type;
    }

    /** A copy bound to the session, its properties not dirty. */
    DocumentModel copy(CoreSession session) {
        DocumentModel copy = new DocumentModel(session, id, parentRef, name, type);
        copy.lifeCycleState = lifeCycleState;
        copy.facets.addAll(facets);
        copy.readers.addAll(readers);
        properties.forEach((xpath, property) -> copy.properties.put(xpath, new Property(property.getValue(), false)));
        return copy;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public DocumentRef getParentRef() {
        return parentRef;
    }

    public CoreSession getCoreSession() {
        return session;
    }

    public String getCurrentLifeCycleState() {
        return lifeCycleState;
    }

    public boolean hasFacet(String facet) {
        return facets.contains(facet);
    }

    public void addFacet(String facet) {
        facets.add(facet);
    }

    /** Lets the user read the document once it is created or saved. */
    public void shareWith(String user) {
        readers.add(user);
    }

    public Property getProperty(String xpath) {
        return properties.getOrDefault(xpath, new Property(null, false));
    }

    public Object getPropertyValue(String xpath) {
        return getProperty(xpath).getValue();
    }

    public void setPropertyValue(String xpath, Object value) {
        properties.put(xpath, new Property(value, true));
    }

    /** A GraphRoute for a workflow route document, null otherwise. */
    public <T> T getAdapter(Class<T> type) {
        return type == GraphRoute.class && hasFacet("DocumentRoute") ? type.cast(new GraphRoute(this)) : null;
    }

}
