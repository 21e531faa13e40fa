// Part of the stand-in for the Renterio platform: a user's session on the one in-memory repository.
package org.renterio.ecm.core.api;

import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.renterio.ecm.core.api.model.Property;
import org.renterio.ecm.core.api.security.SecurityConstants;
import org.renterio.ecm.core.event.EventService;
import org.renterio.ecm.core.event.impl.DocumentEventContext;
import org.renterio.runtime.api.Framework;

public class CoreSession {

    /** The stored documents by id, in creation order. */
    private static final Map<String, DocumentModel> REPOSITORY = new LinkedHashMap<>();

    private final String user;

    CoreSession(String user) {
        this.user = user;
    }

    public Principal getPrincipal() {
        return () -> user;
    }

    public DocumentModel createDocumentModel(DocumentRef parentRef, String name, String type) {
        return new DocumentModel(this, null, parentRef, name, type);
    }

    public DocumentModel createDocument(DocumentModel doc) {
        doc.id = UUID.randomUUID().toString();
        store(doc);
        return doc;
    }

    /**
     * Fires beforeDocumentModification with the document, its changes still dirty, and the stored state before the
     * save, then stores it.
     */
    public DocumentModel saveDocument(DocumentModel doc) {
        // Saves without checking any right and fires only the event before the save, where the
        // platform checks write rights and also fires documentModified afterwards.
        DocumentEventContext ctx = new DocumentEventContext(this, getPrincipal(), doc);
        ctx.setProperties(Map.of("previousDocumentModel", REPOSITORY.get(doc.id).copy(this)));
        Framework.getService(EventService.class).fireEvent(ctx.newEvent("beforeDocumentModification"));
        store(doc);
        return doc;
    }

    private static void store(DocumentModel doc) {
        REPOSITORY.put(doc.id, doc.copy(null));
        doc.properties.replaceAll((xpath, property) -> new Property(property.getValue(), false));
    }

    public boolean exists(DocumentRef ref) {
        return REPOSITORY.containsKey(ref.id);
    }

    public DocumentModel getDocument(DocumentRef ref) {
        DocumentModel stored = REPOSITORY.get(ref.id);
        if (stored == null) {
            throw new DocumentNotFoundException("No document " + ref.id);
        }
        if (!hasPermission(ref, SecurityConstants.READ)) {
            // This is a plain RenterioException here, where the platform throws a
            // DocumentSecurityException.
            throw new RenterioException("Privilege " + SecurityConstants.READ + " not granted to " + user + " on " + ref.id);
        }
        return stored.copy(this);
    }

    /** True for the system user and for a user the document is shared with. */
    public boolean hasPermission(DocumentRef ref, String permission) {
        DocumentModel stored = REPOSITORY.get(ref.id);
        // The permission argument is ignored here, where the platform checks it against the
        // document's access rules.
        return "system".equals(user) || stored != null && stored.readers.contains(user);
    }

    public DocumentModelList getChildren(DocumentRef ref) {
        DocumentModelList children = new DocumentModelList();
        REPOSITORY.values()
                  .stream()
                  .filter(doc -> doc.getParentRef() != null && ref.id.equals(doc.getParentRef().id))
                  .forEach(doc -> children.add(doc.copy(this)));
        return children;
    }

    public void removeDocument(DocumentRef ref) {
        REPOSITORY.remove(ref.id);
    }

}
