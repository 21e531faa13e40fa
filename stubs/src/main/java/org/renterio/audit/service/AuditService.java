// Part of the stand-in for the Renterio platform: holds the one audit backend, "default".
package org.renterio.audit.service;

public class AuditService {

    private final AuditBackend backend = new AuditBackend();

    public AuditBackend getAuditBackend(String name) {
        return "default".equals(name) ? backend : null;
    }

}
