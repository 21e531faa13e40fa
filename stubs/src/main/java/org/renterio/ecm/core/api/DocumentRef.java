// Part of the stand-in for the Renterio platform: a reference to a document.
package org.renterio.ecm.core.api;

public class DocumentRef {

    final String id;

    DocumentRef(String id) {
        this.id = id;
    }

}
