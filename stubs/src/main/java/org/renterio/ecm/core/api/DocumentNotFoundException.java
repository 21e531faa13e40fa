// Part of the stand-in for the Renterio platform: a document that does not exist.
package org.renterio.ecm.core.api;

public class DocumentNotFoundException extends RenterioException {

    private static final long serialVersionUID = 1L;

    public DocumentNotFoundException(String message) {
        super(message);
    }

}
