// Part of the stand-in for the Renterio platform: a query of the audit.
package org.renterio.audit.api;

import org.renterio.ecm.core.query.sql.model.QueryBuilder;

public class AuditQueryBuilder extends QueryBuilder {

}
