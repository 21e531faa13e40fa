/*
 * Builds the JSON behind the workflow graph dialog: the workflow's attributes, its graph of steps
 * and transitions, and the history of the steps it has already completed. `run` reads the workflow
 * instance and its attached document ids through a privileged session. It then switches to the
 * caller's own session to find the first attached document the caller can read. It queries that
 * document's audit for step-completion entries and hands them to `WorkflowHistory.fromAudit`. A
 * failure while reading the history only drops the history, unless the transaction is already
 * marked for rollback.
 */
package renterio.labs.workflowgraph;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.audit.api.AuditQueryBuilder;
import org.renterio.audit.api.LogEntry;
import org.renterio.audit.service.AuditBackend;
import org.renterio.audit.service.AuditService;
import org.renterio.common.utils.ExceptionUtils;
import org.renterio.ecm.automation.core.annotations.Context;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.automation.core.annotations.Param;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.Blobs;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentNotFoundException;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.api.security.SecurityConstants;
import org.renterio.ecm.core.query.sql.model.OrderByExprs;
import org.renterio.ecm.core.query.sql.model.Predicates;
import org.renterio.ecm.core.query.sql.model.QueryBuilder;
import org.renterio.ecm.platform.routing.core.impl.GraphRoute;
import org.renterio.ecm.platform.routing.core.impl.jsongraph.JsonGraphRoute;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.transaction.TransactionHelper;

@Operation(id = GetWorkflowGraphOperation.ID, category = "Routing", label = "Get Workflow Graph", description = "Returns the workflow (title, model name), its graph (steps, transitions) and its history (steps done, transitions followed, from the audit of a document attached to the workflow that the user can read), as a JSON blob. Used by the graph dialog of the Renterio Labs Workflow Graph.", addToStudio = false)
public class GetWorkflowGraphOperation {

    /**
     * Automation id under which clients call the operation; the annotation reuses this same
     * constant.
     */
    public static final String ID = "LabsWorkflowGraph.GetWorkflowGraph";

    /**
     * Maximum number of history entries loaded by the graph.
     */
    public static final int MAX_HISTORY_ENTRIES = 10000;

    /**
     * Maximum number of attached documents tried to find one the user can read.
     */
    public static final int MAX_DOCUMENTS_TRIED = 1000;

    private static final Logger log = LogManager.getLogger(GetWorkflowGraphOperation.class);

    /**
     * A single mapper serves every call, and it is never reconfigured after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Context
    protected CoreSession session;

    @Param(name = "workflowId", description = "Id of the workflow instance.")
    protected String workflowId;

    @Param(name = "language", required = false, description = "Language of the labels translated by the server, e.g. \"fr\" or \"fr-FR\". English by default.")
    protected String language;

    /**
     * Attributes of the workflow read with system rights, JSON serializable.
     *
     * @param workflow description of the workflow : id, name, title, state, model name
     * @param graph {@link JsonGraphRoute#getGraphElementsAsMap(GraphRoute, Locale)}
     * @param attachedDocumentIds ids of the documents attached to the workflow, duplicates removed
     */
    protected record WorkflowData(Map<String, Object> workflow, Map<String, Object> graph,
            List<String> attachedDocumentIds) {
    }

    @OperationMethod
    public Blob run() {

        // The locale is computed outside the privileged block, so the lambda captures a ready
        // value.
        var locale = toLocale(language);

        // The user may not be allowed to read the workflow instance: it is read with system rights.
        var data = CoreInstance.doPrivileged(session, s -> readWorkflow(s, workflowId, locale));

        // The history is read with the rights of the user, see #readHistory.
        Map<String, Object> result = new LinkedHashMap<>();
        // A LinkedHashMap keeps the JSON keys in the order workflow, graph, history.
        result.put("workflow", data.workflow());
        result.put("graph", data.graph());
        // readHistory may return null, which the mapper writes as a JSON null, so the dialog still
        // gets the workflow and its graph.
        result.put("history", readHistory(data.attachedDocumentIds()));

        try {
            return Blobs.createJSONBlob(MAPPER.writeValueAsString(result));
        } catch (JsonProcessingException e) {
            // Serialization failures are wrapped with the workflow id so the log shows which call
            // failed.
            throw new RenterioException("Cannot write the graph of the workflow " + workflowId, e);
        }
    }

    /**
     * Read the workflow instance and its graph, in the security context of the given session.
     *
     * @param privileged session with system rights, to read the workflow even without task on it
     * @param workflowId id of the workflow instance
     * @param locale language of the node and transition names computed by the workflow
     * @return the workflow data, JSON serializable
     */
    protected static WorkflowData readWorkflow(CoreSession privileged, String workflowId, Locale locale) {
        // route stays null for a blank id, a missing document, or a document without the
        // DocumentRoute facet; all three cases end in the same exception below.
        GraphRoute route = null;
        // A blank id never reaches the repository.
        if (StringUtils.isNotBlank(workflowId)) {
            IdRef ref = new IdRef(workflowId);
            if (privileged.exists(ref)) {
                DocumentModel doc = privileged.getDocument(ref);
                // The facet check means getAdapter is only asked to adapt documents that are
                // workflow instances.
                route = doc.hasFacet("DocumentRoute") ? doc.getAdapter(GraphRoute.class) : null;
            }
        }
        if (route == null) { // exception if workflowId is not the id of a workflow instance
            throw new DocumentNotFoundException("Unknown workflow: " + workflowId);
        }
        DocumentModel doc = route.getDocument();

        Map<String, Object> workflow = new LinkedHashMap<>();
        workflow.put("id", doc.getId());
        workflow.put("name", route.getName());
        workflow.put("title", route.getTitle());
        // The lifecycle state of the route document is reported as the state of the workflow.
        workflow.put("state", doc.getCurrentLifeCycleState());
        workflow.put("workflowModelName", route.getModelName());

        // Node and transition labels in the graph are computed in the requested locale, which
        // falls back to English.
        var graph = JsonGraphRoute.getGraphElementsAsMap(route, locale);

        List<String> attached = route.getAttachedDocuments();
        // Blank ids are dropped and duplicates collapse while the first order is kept, e.g. [a,
        // "", a, b] gives [a, b]; a null list gives an empty one.
        List<String> ids = attached == null ? List.of()
                                            : attached.stream().filter(StringUtils::isNotBlank).distinct().toList();

        return new WorkflowData(workflow, graph, ids);
    }

    /**
     * Read the history of the workflow from the audit, on the first document attached to the workflow that the user can
     * read. All the documents attached to a workflow recording the history of this workflow, the audit of an attached
     * document the user can read is as good as any other.
     */
    protected WorkflowHistory readHistory(List<String> documentIds) {
        try {
            // At most MAX_DOCUMENTS_TRIED ids are checked, and the stream stops at the first
            // readable one, so permission checks are bounded.
            Optional<String> docId = documentIds.stream()
                                                .limit(MAX_DOCUMENTS_TRIED)
                                                .filter(this::canRead)
                                                .findFirst();
            if (docId.isEmpty()) {
                log.debug("No attached document of the workflow {} can be read by {}: no history", workflowId,
                        session.getPrincipal().getName());
                // No readable attached document means no history at all, not an empty history.
                return null;
            }
            List<LogEntry> entries = queryEntries(docId.get());
            // Reaching the limit exactly is also reported as truncated, because the query cannot
            // tell whether older entries exist.
            if (entries.size() >= MAX_HISTORY_ENTRIES) {
                log.warn("More than {} history entries on the document {}, the oldest ones are ignored",
                        MAX_HISTORY_ENTRIES, docId.get());
            }
            return WorkflowHistory.fromAudit(entries, workflowId, entries.size() >= MAX_HISTORY_ENTRIES);
        } catch (RuntimeException e) {
            // the dialog shows the graph without the history, rather than no dialog
            ExceptionUtils.checkInterrupt(e);
            // Once the transaction is marked for rollback, returning a partial result would hide
            // the failure, so the exception is rethrown.
            if (TransactionHelper.isTransactionMarkedRollback()) {
                throw e;
            }
            log.error("Cannot read the history of the workflow {}", workflowId, e);
            return null;
        }
    }

    protected boolean canRead(String docId) {
        IdRef ref = new IdRef(docId);
        // Existence is checked first, so an attached document that has since been deleted is
        // simply skipped.
        return session.exists(ref) && session.hasPermission(ref, SecurityConstants.READ);
    }

    /**
     * Read the history entries of the document from the default audit backend, the most recent first.
     */
    protected List<LogEntry> queryEntries(String docId) {
        // The history is always read from the backend registered as "default".
        AuditBackend backend = Framework.getService(AuditService.class).getAuditBackend("default");
        QueryBuilder query = new AuditQueryBuilder().predicate(Predicates.eq("docUUID", docId))
                                                    .and(Predicates.eq("eventId",
                                                            WorkflowHistoryConstants.STEP_COMPLETED_EVENT));
        // Without this capability, entries of other workflows on the same document are returned
        // too; fromAudit filters them out, but they count against the limit.
        if (backend.hasCapability(AuditBackend.Capability.EXTENDED_INFO_SEARCH)) {
            // only the entries of this workflow, when the backend can search the extended info
            query.and(Predicates.eq("extended/" + WorkflowHistoryConstants.WORKFLOW_ID_KEY, workflowId));
        }
        // Sorting newest first before the limit makes truncation drop the oldest entries; the id
        // breaks ties between equal dates.
        query.orders(OrderByExprs.desc("eventDate"), OrderByExprs.desc("id")).limit(MAX_HISTORY_ENTRIES);
        return backend.queryLogs(query);
    }

    /**
     * @return the locale built from the language tag, EN by default
     */
    protected static Locale toLocale(String language) {
        if (StringUtils.isNotBlank(language)) {
            // Underscores are accepted, e.g. "fr_FR" becomes "fr-FR" and gives French as spoken in
            // France.
            Locale locale = Locale.forLanguageTag(language.trim().replace('_', '-'));
            // An ill-formed tag yields a locale with an empty language, which falls back to
            // English.
            if (!locale.getLanguage().isEmpty()) {
                return locale;
            }
        }
        return Locale.ENGLISH;
    }

}
