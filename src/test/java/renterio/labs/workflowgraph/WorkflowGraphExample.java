/*
 * Does the platform's part for the plug-in, on the stand-in of stubs/: deploys the contribution, creates two
 * documents, of which the user jdoe may read only the second, and a workflow attached to both with three steps,
 * completes n1 and then n2 as the workflow engine would, and prints the graph that the operation returns to jdoe.
 * The tests build their workflows with the same methods.
 */
package renterio.labs.workflowgraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renterio.ecm.automation.AutomationService;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.runtime.api.Framework;

public class WorkflowGraphExample {

    static final String CONTRIBUTION = "OSGI-INF/workflowgraph-contrib.xml";

    public static void main(String[] args) {
        Framework.deploy(CONTRIBUTION);
        DocumentModel route = review(CoreInstance.openSession("system"));
        System.out.println(run(CoreInstance.openSession("jdoe"), route.getId(), null).getString());
    }

    /** The workflow of the example, n1 and then n2 completed. */
    static DocumentModel review(CoreSession system) {
        DocumentModel contract = document(system, "contract");
        DocumentModel invoice = document(system, "invoice", "jdoe");
        DocumentModel route = route(system, contract, invoice);
        DocumentModel n1 = step(system, route, "n1", "Review", transition("approve", "Approve", "n2", true),
                transition("reject", "Reject", "n3", false));
        DocumentModel n2 = step(system, route, "n2", "Archive");
        step(system, route, "n3", "Rework");
        complete(system, n1);
        n2.setPropertyValue("rnode:stop", true);
        complete(system, n2);
        return route;
    }

    /** A document that the readers may read. */
    static DocumentModel document(CoreSession session, String name, String... readers) {
        DocumentModel doc = session.createDocumentModel(null, name, "File");
        Arrays.stream(readers).forEach(doc::shareWith);
        return session.createDocument(doc);
    }

    /** A workflow instance attached to the documents. */
    static DocumentModel route(CoreSession session, DocumentModel... attached) {
        DocumentModel route = session.createDocumentModel(null, "review", "DocumentRoute");
        route.addFacet("DocumentRoute");
        route.setPropertyValue("dc:title", "Review of the documents");
        route.setPropertyValue("route:modelName", "ReviewModel");
        route.setPropertyValue("route:attachedDocuments",
                new ArrayList<>(Arrays.stream(attached).map(DocumentModel::getId).toList()));
        return session.createDocument(route);
    }

    @SafeVarargs
    static DocumentModel step(CoreSession session, DocumentModel route, String nodeId, String title,
            Map<String, Serializable>... transitions) {
        DocumentModel step = session.createDocumentModel(new IdRef(route.getId()), nodeId, "RouteNode");
        step.setPropertyValue("rnode:nodeId", nodeId);
        step.setPropertyValue("rnode:title", title);
        step.setPropertyValue("rnode:transitions", new ArrayList<>(List.of(transitions)));
        return session.createDocument(step);
    }

    /** A transition of a step, its result as computed when the step completes. */
    static Map<String, Serializable> transition(String name, String label, String targetId, boolean result) {
        return new HashMap<>(Map.of("name", name, "label", label, "targetId", targetId, "result", result));
    }

    /** Completes the step as the workflow engine does: saves it with an end date. */
    static void complete(CoreSession session, DocumentModel step) {
        step.setPropertyValue("rnode:endDate", Calendar.getInstance());
        session.saveDocument(step);
    }

    static Blob run(CoreSession session, String workflowId, String language) {
        Map<String, Object> params = new HashMap<>();
        params.put("workflowId", workflowId);
        params.put("language", language);
        return (Blob) Framework.getService(AutomationService.class).run(session, GetWorkflowGraphOperation.ID, params);
    }

}
