/*
 * Listens for saves of workflow step documents (type RouteNode) and detects the save that sets a
 * new end date, which marks the step as completed. On completion it finds the parent route and
 * works out which transitions the step followed. It then fires one step-completed event per
 * attached document, carrying the workflow id, node id and followed transitions as properties.
 * GetWorkflowGraphOperation later reads these events back from the audit of any one of those
 * documents. Recording failures are logged rather than failing the workflow, except for concurrent
 * updates and transactions already marked for rollback.
 */
package renterio.labs.workflowgraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.common.utils.ExceptionUtils;
import org.renterio.ecm.core.api.ConcurrentUpdateException;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentModelList;
import org.renterio.ecm.core.api.DocumentRef;
import org.renterio.ecm.core.api.model.Property;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.EventListener;
import org.renterio.ecm.core.event.EventService;
import org.renterio.ecm.core.event.impl.DocumentEventContext;
import org.renterio.ecm.platform.routing.core.impl.GraphRoute;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.transaction.TransactionHelper;

/**
 * When a step of a workflow is completed, records the transitions that its result has followed, on each document
 * attached to the workflow, by firing one event per document.
 */
public class StepCompletedListener implements EventListener {

    private static final Logger log = LogManager.getLogger(StepCompletedListener.class);

    /**
     * Maximum length of the comment stored on an audit entry.
     */
    public static final int MAX_COMMENT_LENGTH = 1000;

    @Override
    public void handleEvent(Event event) {
        // Only document events carry the saved step, so all other events are ignored.
        if (!(event.getContext() instanceof DocumentEventContext docCtx)) {
            return;
        }
        DocumentModel node = docCtx.getSourceDocument();
        // Only workflow step documents are handled; saves of any other type return at once.
        if (node == null || !"RouteNode".equals(node.getType())) {
            return;
        }
        try {
            if (isCompletion(node, docCtx)) {
                record(docCtx, node);
            }
        } catch (ConcurrentUpdateException e) {
            // This is caught before the generic handler, so a concurrent update still fails the
            // save instead of being logged and swallowed.
            throw e;
        } catch (RuntimeException e) {
            // An interruption takes precedence over the logging fallback below.
            ExceptionUtils.checkInterrupt(e);
            // a failure to record the history must not block the workflow
            if (TransactionHelper.isTransactionMarkedRollback()) {
                // A transaction already doomed cannot continue, so the error is rethrown rather
                // than logged.
                throw e;
            }
            log.error("Cannot record the transitions followed by the workflow step of the document {}", node.getId(), e);
        }
    }

    /**
     * A step is completed when its end date is set by the current save to a date other than the previous one.
     */
    protected static boolean isCompletion(DocumentModel node, DocumentEventContext docCtx) {
        Property endDate = node.getProperty("rnode:endDate");
        // An end date that is unchanged in this save, or that is cleared to a non-Calendar value,
        // is not a completion.
        if (!endDate.isDirty() || !(endDate.getValue() instanceof Calendar after)) {
            return false;
        }
        // the state of the node before the save
        if (docCtx.getProperty("previousDocumentModel") instanceof DocumentModel previous
                && previous.getPropertyValue("rnode:endDate") instanceof Calendar before) {
            // Dates are compared in milliseconds, so re-saving a step with the same end date
            // records nothing; a later date counts as a new completion.
            return before.getTimeInMillis() != after.getTimeInMillis();
        }
        return true; // no previous end date: counted as a completion
    }

    /**
     * Fires one event per document attached to the workflow, carrying the followed transitions.
     */
    protected void record(DocumentEventContext docCtx, DocumentModel node) {
        // Without a session or a parent, the route cannot be loaded, so nothing is recorded.
        CoreSession session = docCtx.getCoreSession();
        DocumentRef parentRef = node.getParentRef();
        if (session == null || parentRef == null) {
            return;
        }
        // The parent of a step document is the workflow instance that holds it.
        DocumentModel parent = session.getDocument(parentRef);
        GraphRoute route = parent.hasFacet("DocumentRoute")
                ? parent.getAdapter(GraphRoute.class)
                : null;
        if (route == null) {
            return; // not a graph workflow, history not handled
        }
        String nodeId = (String) node.getPropertyValue("rnode:nodeId");
        // Events go to every attached document, which is why any readable one later holds the full
        // history.
        DocumentModelList documents = route.getAttachedDocumentModels();
        if (documents.isEmpty()) {
            // step completion on a workflow without document : no audit
            log.debug("Step {} of workflow {} completed, no attached document left: nothing recorded", nodeId,
                    parent.getId());
            return;
        }
        // A missing transitions property gives an empty list, so followedTransitions and
        // properties still work.
        List<Map<String, Serializable>> transitions = transitions(node);
        List<Integer> followed = followedTransitions(node, transitions);

        // The properties are built once and shared by every event fired in the loop.
        Map<String, Serializable> properties = properties(parent.getId(), route.getModelName(), nodeId, transitions,
                followed);
        EventService eventService = Framework.getService(EventService.class);
        for (DocumentModel document : documents) {
            // Each event carries the principal of the original save, not a system user.
            DocumentEventContext ctx = new DocumentEventContext(session, docCtx.getPrincipal(), document);
            // one properties map per event
            ctx.setProperties(new HashMap<>(properties));
            // The event id must match STEP_COMPLETED_EVENT, which queryEntries and isEntryOf both
            // filter on.
            eventService.fireEvent(ctx.newEvent(WorkflowHistoryConstants.STEP_COMPLETED_EVENT));
        }
        log.debug("Step {} of workflow {} completed, followed transitions: {}, recorded on {} document(s)", nodeId,
                parent.getId(), followed, documents.size());
    }

    /**
     * @return the properties attached to the event, read back by {@link WorkflowHistory}
     */
    protected static Map<String, Serializable> properties(String workflowId, String modelName, String nodeId,
            List<Map<String, Serializable>> transitions, List<Integer> followed) {
        // no transition followed: empty lists, the step is still recorded
        ArrayList<Long> positions = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> targets = new ArrayList<>();
        // Three parallel lists are filled at the same positions, e.g. followed [1] with transition
        // 1 named t1 and targeting n2 gives positions [1], names ["t1"], targets ["n2"].
        for (int i : followed) {
            Map<String, Serializable> t = transitions.get(i);
            // Indexes are stored as Long; WorkflowHistory.index accepts Long within the int range.
            positions.add((long) i);
            // A missing name or target is stored as "", which WorkflowHistory.text reads back as
            // null.
            names.add(Objects.toString(t.get("name"), ""));
            targets.add(Objects.toString(t.get("targetId"), ""));
        }
        Map<String, Serializable> properties = new HashMap<>();
        // These two keys fill the audit entry's category and comment fields.
        properties.put("category", "Routing");
        properties.put("comment", comment(nodeId, transitions, followed));
        // The workflow id lets the reader tell apart entries of different workflows on the same
        // document.
        properties.put(WorkflowHistoryConstants.WORKFLOW_ID_KEY, workflowId);
        properties.put(WorkflowHistoryConstants.MODEL_NAME_KEY, modelName);
        properties.put(WorkflowHistoryConstants.NODE_ID_KEY, nodeId);
        properties.put(WorkflowHistoryConstants.TRANSITIONS_KEY, positions);
        properties.put(WorkflowHistoryConstants.TRANSITION_NAMES_KEY, names);
        properties.put(WorkflowHistoryConstants.TARGETS_KEY, targets);
        return properties;
    }

    protected static List<Map<String, Serializable>> transitions(DocumentModel node) {
        @SuppressWarnings("unchecked")
        List<Map<String, Serializable>> value = (List<Map<String, Serializable>>) node.getPropertyValue(
                "rnode:transitions");
        return value == null ? List.of() : value;
    }

    /**
     * The indexes of the transitions whose result is true: none when the step stops the workflow, only the first one
     * when the step executes only its first transition.
     */
    protected static List<Integer> followedTransitions(DocumentModel node, List<Map<String, Serializable>> transitions) {
        List<Integer> followed = new ArrayList<>();
        // A step that stops the workflow follows no transition, whatever the transition results
        // say.
        if (Boolean.TRUE.equals(node.getPropertyValue("rnode:stop"))) {
            return followed;
        }
        boolean onlyFirst = Boolean.TRUE.equals(
                node.getPropertyValue("rnode:executeOnlyFirstTransition"));
        for (int i = 0; i < transitions.size(); i++) {
            // Only a Boolean true counts. With results [false, true, true], onlyFirst gives [1]
            // and otherwise [1, 2].
            if (Boolean.TRUE.equals(transitions.get(i).get("result"))) {
                followed.add(i);
                if (onlyFirst) {
                    return followed;
                }
            }
        }
        return followed;
    }

    /**
     * The comment of the audit entry: the node and the targets of the followed transitions, abbreviated to
     * {@link #MAX_COMMENT_LENGTH}.
     */
    protected static String comment(String nodeId, List<Map<String, Serializable>> transitions, List<Integer> followed) {
        if (followed.isEmpty()) {
            // With no followed transition, the comment is just the node id.
            return StringUtils.abbreviate(nodeId, MAX_COMMENT_LENGTH);
        }
        // Example: followed [0, 2] gives "n1 -> n2 (t1), n4 (t3)"; abbreviate cuts anything longer
        // than MAX_COMMENT_LENGTH and ends it with "...".
        String comment = nodeId + " -> "
                + followed.stream().map(i -> {
                    Map<String, Serializable> t = transitions.get(i);
                    return "%s (%s)".formatted(t.get("targetId"), t.get("name"));
                }).collect(Collectors.joining(", "));
        return StringUtils.abbreviate(comment, MAX_COMMENT_LENGTH);
    }

}
