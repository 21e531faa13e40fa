/*
 * Tests of StepCompletedListener as its contribution deploys it: steps are completed by saving them on the stand-in,
 * and the step-completed entries are read back from its audit.
 */
package renterio.labs.workflowgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static renterio.labs.workflowgraph.WorkflowGraphExample.complete;
import static renterio.labs.workflowgraph.WorkflowGraphExample.document;
import static renterio.labs.workflowgraph.WorkflowGraphExample.route;
import static renterio.labs.workflowgraph.WorkflowGraphExample.step;
import static renterio.labs.workflowgraph.WorkflowGraphExample.transition;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renterio.audit.api.AuditQueryBuilder;
import org.renterio.audit.api.LogEntry;
import org.renterio.audit.service.AuditService;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.query.sql.model.Predicates;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.transaction.TransactionHelper;

/**
 * Audit entries accumulate in the shared audit across tests, and entries are looked up by document
 * id on fresh documents, so each test starts with none.
 */
class StepCompletedListenerTest {

    private final CoreSession system = CoreInstance.openSession("system");

    @BeforeAll
    static void deploy() {
        Framework.deploy(WorkflowGraphExample.CONTRIBUTION);
    }

    @AfterEach
    void endTransaction() {
        // Ends each test's transaction, so the rollback-only mark set in the last test does not
        // reach the next one.
        TransactionHelper.commitOrRollbackTransaction();
    }

    /** The step-completed entries of the document, the oldest first. */
    static List<LogEntry> entries(DocumentModel doc) {
        // No order is set on the query, so the stable sort keeps the audit's insertion order, the
        // oldest first.
        return Framework.getService(AuditService.class)
                        .getAuditBackend("default")
                        .queryLogs(new AuditQueryBuilder().predicate(Predicates.eq("docUUID", doc.getId()))
                                                          .and(Predicates.eq("eventId",
                                                                  WorkflowHistoryConstants.STEP_COMPLETED_EVENT)));
    }

    @Test
    void completingAStepRecordsItsFollowedTransitionsOnEachAttachedDocument() {
        DocumentModel contract = document(system, "contract");
        DocumentModel invoice = document(system, "invoice");
        DocumentModel route = route(system, contract, invoice);
        // reject, at position 1, is the only transition whose result is true.
        complete(system, step(system, route, "n1", "Review", transition("approve", "Approve", "n2", false),
                transition("reject", "Reject", "n3", true)));
        for (DocumentModel doc : List.of(contract, invoice)) {
            // Each attached document gets its own entry for the one completed step.
            List<LogEntry> logged = entries(doc);
            assertEquals(1, logged.size());
            LogEntry entry = logged.get(0);
            assertEquals("n1 -> n3 (reject)", entry.getComment());
            // category and comment never reach the extended info; positions are stored as longs
            // and names and targets are kept in the same order as the positions.
            assertEquals(Map.of(WorkflowHistoryConstants.WORKFLOW_ID_KEY, route.getId(),
                    WorkflowHistoryConstants.MODEL_NAME_KEY, "ReviewModel", WorkflowHistoryConstants.NODE_ID_KEY, "n1",
                    WorkflowHistoryConstants.TRANSITIONS_KEY, List.of(1L),
                    WorkflowHistoryConstants.TRANSITION_NAMES_KEY, List.of("reject"),
                    WorkflowHistoryConstants.TARGETS_KEY, List.of("n3")), entry.getExtended());
        }
    }

    @Test
    void onlyAnEndDateOtherThanThePreviousOneCompletesTheStep() {
        DocumentModel doc = document(system, "contract");
        DocumentModel n1 = step(system, route(system, doc), "n1", "Review");
        Calendar endDate = Calendar.getInstance();
        // The first save sets an end date where there was none, which counts as a completion.
        n1.setPropertyValue("rnode:endDate", endDate);
        system.saveDocument(n1);
        // the same end date saved again
        n1.setPropertyValue("rnode:endDate", endDate.clone());
        // The saved copy compares equal to the stored date, so no new entry is logged.
        system.saveDocument(n1);
        assertEquals(1, entries(doc).size());
        Calendar later = (Calendar) endDate.clone();
        later.add(Calendar.MINUTE, 1);
        n1.setPropertyValue("rnode:endDate", later);
        // A date one minute later differs from the previous one, so a second entry is logged.
        system.saveDocument(n1);
        assertEquals(2, entries(doc).size());
    }

    @Test
    void theFollowedTransitionsAreThoseWhoseResultIsTrue() {
        DocumentModel doc = document(system, "contract");
        DocumentModel route = route(system, doc);
        // With stop set, no transition is followed and the comment is the node id alone.
        DocumentModel stop = threeTransitions(route, "stop");
        stop.setPropertyValue("rnode:stop", true);
        complete(system, stop);
        DocumentModel first = threeTransitions(route, "first");
        // Only t1, the first transition whose result is true, is followed, although t2 is true as
        // well.
        first.setPropertyValue("rnode:executeOnlyFirstTransition", true);
        complete(system, first);
        // Without either flag, every true transition is followed (t1 and t2), and the false t0 is
        // skipped.
        complete(system, threeTransitions(route, "all"));
        List<LogEntry> logged = entries(doc);
        // The three steps were completed in this order, so the entries come back in the same
        // order.
        assertEquals(List.of(List.of(), List.of(1L), List.of(1L, 2L)),
                logged.stream().map(e -> e.getExtended().get(WorkflowHistoryConstants.TRANSITIONS_KEY)).toList());
        assertEquals(List.of("stop", "first -> n1 (t1)", "all -> n1 (t1), n2 (t2)"),
                logged.stream().map(LogEntry::getComment).toList());
    }

    private DocumentModel threeTransitions(DocumentModel route, String nodeId) {
        // t0 is false and t1 and t2 are true; the target ids need not be steps of the route.
        return step(system, route, nodeId, nodeId, transition("t0", "T0", "n0", false),
                transition("t1", "T1", "n1", true), transition("t2", "T2", "n2", true));
    }

    @Test
    void aRecordingFailureIsLoggedUnlessTheTransactionIsMarkedRollback() {
        // jdoe may not read the workflow, so the listener cannot load it
        CoreSession jdoe = CoreInstance.openSession("jdoe");
        DocumentModel doc = document(system, "contract", "jdoe");
        DocumentModel route = route(system, doc);
        DocumentModel n1 = step(system, route, "n1", "Review");
        // The save goes through and stores the end date even though the listener cannot record the
        // completion.
        complete(jdoe, n1);
        assertNotNull(system.getDocument(new IdRef(n1.getId())).getPropertyValue("rnode:endDate"));
        // The failure is only logged, so no entry is written.
        assertEquals(0, entries(doc).size());

        TransactionHelper.setTransactionRollbackOnly();
        // Once the transaction is marked rollback-only, the same failure is thrown to the caller
        // instead.
        assertThrows(RenterioException.class, () -> complete(jdoe, step(system, route, "n2", "Archive")));
    }

}
