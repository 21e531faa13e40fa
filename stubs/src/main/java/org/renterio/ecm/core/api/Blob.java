// Part of the stand-in for the Renterio platform: a text blob and its mime type.
package org.renterio.ecm.core.api;

public class Blob {

    private final String string;

    private final String mimeType;

    Blob(String string, String mimeType) {
        this.string = string;
        this.mimeType = mimeType;
    }

    public String getString() {
        return string;
    }

    public String getMimeType() {
        return mimeType;
    }

}
