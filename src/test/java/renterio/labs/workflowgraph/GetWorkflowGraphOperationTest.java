/*
 * Tests of GetWorkflowGraphOperation as its contribution deploys it: the operation is run through the stand-in's
 * AutomationService, in the session of the user jdoe.
 */
package renterio.labs.workflowgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renterio.labs.workflowgraph.WorkflowGraphExample.document;
import static renterio.labs.workflowgraph.WorkflowGraphExample.route;
import static renterio.labs.workflowgraph.WorkflowGraphExample.run;
import static renterio.labs.workflowgraph.WorkflowGraphExample.step;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentNotFoundException;
import org.renterio.runtime.api.Framework;

/**
 * Every test builds its own documents and workflow in the shared repository, so ids from other
 * tests never collide with the ones looked up here.
 */
class GetWorkflowGraphOperationTest {

    private final CoreSession system = CoreInstance.openSession("system");

    /**
     * jdoe reads only the documents shared with him; the system session reads everything, so it
     * builds all the fixtures.
     */
    private final CoreSession jdoe = CoreInstance.openSession("jdoe");

    @BeforeAll
    static void deploy() {
        // Deploying once per class is enough, since the deployed operation and listener outlive
        // each test instance.
        Framework.deploy(WorkflowGraphExample.CONTRIBUTION);
    }

    @Test
    void theGraphHoldsTheWorkflowItsStepsAndItsHistory() {
        // The contract is hidden from jdoe and the invoice is shared with him; n1 follows approve
        // because reject's result is false, and n2 stops the workflow.
        DocumentModel route = WorkflowGraphExample.review(system);
        Blob blob = run(jdoe, route.getId(), null);
        assertEquals("application/json", blob.getMimeType());
        // The history lists n1 and n2 once each and only approve, at index 0, while n3 appears in
        // the graph but not in the history because it never completed; the quotes are swapped
        // after formatting so the JSON needs no escapes.
        assertEquals(("{'workflow':{'id':'%s','name':'review','title':'Review of the documents','state':'project',"
                + "'workflowModelName':'ReviewModel'},'graph':{'nodes':[{'id':'n1','title':'Review'},"
                + "{'id':'n2','title':'Archive'},{'id':'n3','title':'Rework'}],'transitions':[{'nodeSourceId':'n1',"
                + "'nodeTargetId':'n2','name':'approve','label':'Approve'},{'nodeSourceId':'n1','nodeTargetId':'n3',"
                + "'name':'reject','label':'Reject'}]},'history':{'nodes':[{'id':'n1','completed':true,'count':1},"
                + "{'id':'n2','completed':true,'count':1}],'transitions':[{'source':'n1','index':0,'name':'approve',"
                + "'target':'n2','count':1}],'truncated':false}}").formatted(route.getId()).replace('\'', '"'),
                blob.getString());
    }

    @Test
    void anIdThatIsNoWorkflowIsNotFound() {
        String document = document(system, "contract", "jdoe").getId();
        for (String id : new String[] { " ", "unknown", document }) {
            // A blank id, an unknown id and the id of a plain File must all give
            // DocumentNotFoundException; the id is the assertion message, so a failure names the
            // case.
            assertThrows(DocumentNotFoundException.class, () -> run(jdoe, id, null), id);
        }
    }

    @Test
    void aCallerWhoCanReadNoAttachedDocumentGetsNoHistory() throws Exception {
        // Neither the route nor its one attached document is shared with jdoe.
        DocumentModel route = route(system, document(system, "contract"));
        JsonNode json = new ObjectMapper().readTree(run(jdoe, route.getId(), null).getString());
        assertTrue(json.get("history").isNull());
        // The workflow block still comes back for jdoe; only the history depends on reading an
        // attached document.
        assertEquals(route.getId(), json.at("/workflow/id").asText());
    }

    @Test
    void theLabelsAreInTheLanguageAskedForAndInEnglishForAnIllFormedOne() throws Exception {
        DocumentModel route = route(system, document(system, "contract", "jdoe"));
        // The step title here is a message key, so the title in the graph depends on the language
        // parameter.
        step(system, route, "n1", "wf.review");
        assertEquals("Relecture", title(route, "fr_FR"));
        // An ill-formed language gives the English label and does not fail the call.
        assertEquals("Review", title(route, "%%"));
    }

    private String title(DocumentModel route, String language) throws Exception {
        // The title of the first node in the graph's node list.
        return new ObjectMapper().readTree(run(jdoe, route.getId(), language).getString())
                                 .at("/graph/nodes/0/title")
                                 .asText();
    }

}
