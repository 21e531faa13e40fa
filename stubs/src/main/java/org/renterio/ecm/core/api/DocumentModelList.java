// Part of the stand-in for the Renterio platform: a list of documents.
package org.renterio.ecm.core.api;

import java.util.ArrayList;

public class DocumentModelList extends ArrayList<DocumentModel> {

    private static final long serialVersionUID = 1L;

}
