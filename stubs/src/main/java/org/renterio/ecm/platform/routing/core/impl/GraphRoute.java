// Part of the stand-in for the Renterio platform: a workflow route document read as a graph workflow.
package org.renterio.ecm.platform.routing.core.impl;

import java.util.List;

import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentModelList;
import org.renterio.ecm.core.api.IdRef;

public class GraphRoute {

    private final DocumentModel document;

    public GraphRoute(DocumentModel document) {
        this.document = document;
    }

    public DocumentModel getDocument() {
        return document;
    }

    public String getName() {
        return document.getName();
    }

    public String getTitle() {
        return (String) document.getPropertyValue("dc:title");
    }

    public String getModelName() {
        return (String) document.getPropertyValue("route:modelName");
    }

    @SuppressWarnings("unchecked")
    public List<String> getAttachedDocuments() {
        return (List<String>) document.getPropertyValue("route:attachedDocuments");
    }

    /** The attached documents that still exist, loaded through the session of the route document. */
    public DocumentModelList getAttachedDocumentModels() {
        CoreSession session = document.getCoreSession();
        DocumentModelList documents = new DocumentModelList();
        List<String> ids = getAttachedDocuments();
        for (String id : ids == null ? List.<String> of() : ids) {
            IdRef ref = new IdRef(id);
            if (session.exists(ref)) {
                documents.add(session.getDocument(ref));
            }
        }
        return documents;
    }

}
