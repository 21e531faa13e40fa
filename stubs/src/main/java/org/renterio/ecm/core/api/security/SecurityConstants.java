// Part of the stand-in for the Renterio platform: the names of the rights.
package org.renterio.ecm.core.api.security;

public final class SecurityConstants {

    public static final String READ = "Read";

    private SecurityConstants() {
    }

}
