// Part of the stand-in for the Renterio platform: a document changed by another save.
package org.renterio.ecm.core.api;

public class ConcurrentUpdateException extends RenterioException {

    private static final long serialVersionUID = 1L;

    public ConcurrentUpdateException(String message) {
        super(message);
    }

}
