// Part of the stand-in for the Renterio platform: a reference to a document by its id.
package org.renterio.ecm.core.api;

public class IdRef extends DocumentRef {

    public IdRef(String id) {
        super(id);
    }

}
