// Part of the stand-in for the Renterio platform: creates blobs.
package org.renterio.ecm.core.api;

public final class Blobs {

    private Blobs() {
    }

    public static Blob createJSONBlob(String json) {
        return new Blob(json, "application/json");
    }

}
