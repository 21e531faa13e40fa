/*
 * Tests of WorkflowHistory.fromAudit on audit entries as the stand-in's audit gives them back.
 */
package renterio.labs.workflowgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.renterio.audit.api.LogEntry;

import renterio.labs.workflowgraph.WorkflowHistory.FollowedTransition;
import renterio.labs.workflowgraph.WorkflowHistory.Step;

/**
 * Every entry belongs to workflow w1 unless given otherwise; both the date and the id take part in
 * the replay order.
 */
class WorkflowHistoryTest {

    /** A step-completed entry of the workflow w1. */
    private static LogEntry entry(long id, long date, Serializable nodeId, Serializable positions,
            Serializable names, Serializable targets) {
        // The event and workflow are fixed to a step completion of w1.
        return entry(WorkflowHistoryConstants.STEP_COMPLETED_EVENT, "w1", id, date, nodeId, positions, names, targets);
    }

    private static LogEntry entry(String eventId, String workflowId, long id, long date, Serializable nodeId,
            Serializable positions, Serializable names, Serializable targets) {
        Map<String, Serializable> extended = new HashMap<>();
        extended.put(WorkflowHistoryConstants.WORKFLOW_ID_KEY, workflowId);
        extended.put(WorkflowHistoryConstants.NODE_ID_KEY, nodeId);
        extended.put(WorkflowHistoryConstants.TRANSITIONS_KEY, positions);
        extended.put(WorkflowHistoryConstants.TRANSITION_NAMES_KEY, names);
        extended.put(WorkflowHistoryConstants.TARGETS_KEY, targets);
        // Positions, names and targets are given raw so that the tests can check how each shape is
        // parsed.
        return new LogEntry(id, eventId, new Date(date), "doc", "system", "Routing", null, extended);
    }

    @Test
    void theHistoryCountsTheStepsAndTheTransitionsFollowed() {
        List<LogEntry> entries = List.of(entry(1, 1, "n1", "0", "t1", "n2"), entry(2, 2, "n2", "1", "t2", "n3"),
                entry(3, 3, "n1", "0", "t1", "n2"));
        // n1 is completed twice, so its step count and that of its transition t1 are both 2; the
        // final true is passed through as the truncated flag.
        assertEquals(new WorkflowHistory(List.of(new Step("n1", true, 2), new Step("n2", true, 1)),
                List.of(new FollowedTransition("n1", 0, "t1", "n2", 2), new FollowedTransition("n2", 1, "t2", "n3", 1)),
                true), WorkflowHistory.fromAudit(entries, "w1", true));
    }

    @Test
    void entriesOfAnotherWorkflowOrEventOrWithoutNodeIdAreLeftOut() {
        // The other event, the workflow w2 and the blank node id are dropped; n4's empty strings
        // count the step but add no transition.
        List<LogEntry> entries = List.of(entry("other", "w1", 1, 1, "n1", "0", "t1", "n2"),
                entry(WorkflowHistoryConstants.STEP_COMPLETED_EVENT, "w2", 2, 2, "n1", "0", "t1", "n2"),
                entry(3, 3, " ", "0", "t1", "n2"), entry(4, 4, "n4", "", "", ""));
        assertEquals(new WorkflowHistory(List.of(new Step("n4", true, 1)), List.of(), false),
                WorkflowHistory.fromAudit(entries, "w1", false));
    }

    @Test
    void entriesAreReplayedByDateThenIdAndTheFirstNameIsKept() {
        // Entry 3 (date 500) comes first, then ids 1 and 2 at date 1000, so the merged n2
        // transition keeps the name first; steps appear in first-seen order, n3 before n2.
        List<LogEntry> entries = List.of(entry(2, 1000, "n2", "0", "second", "n3"),
                entry(3, 500, "n3", "", "", ""), entry(1, 1000, "n2", "0", "first", "n3"));
        assertEquals(new WorkflowHistory(List.of(new Step("n3", true, 1), new Step("n2", true, 2)),
                List.of(new FollowedTransition("n2", 0, "first", "n3", 2)), false),
                WorkflowHistory.fromAudit(entries, "w1", false));
    }

    @Test
    void listsAreReadFromStringsArraysAndCollectionsAndOnlyWholeIndexesInRangeKept() {
        // For n1, the string "0, 2" gives indexes 0 and 2; only index 0 has a name in the
        // one-element array, and the single target string x.
        List<LogEntry> entries = List.of(entry(1, 1, "n1", "0, 2", new String[] { "a" }, "x"),
                entry(2, 2, "n2", new Object[] { 2.7, -1, 3.0, (long) Integer.MAX_VALUE + 1, "7", (short) 4, 5L },
                        new ArrayList<>(List.of("a", "b", "c", "d", "e", "f", "g")), null),
                entry(3, 3, "n3", new Object[] { 2.7 }, null, null));
        assertEquals(new WorkflowHistory(List.of(new Step("n1", true, 1), new Step("n2", true, 1),
                new Step("n3", true, 1)),
                List.of(new FollowedTransition("n1", 0, "a", "x", 1), new FollowedTransition("n1", 2, null, null, 1),
                        new FollowedTransition("n2", 3, "c", null, 1), new FollowedTransition("n2", 7, "e", null, 1),
                        new FollowedTransition("n2", 4, "f", null, 1), new FollowedTransition("n2", 5, "g", null, 1)),
                false), WorkflowHistory.fromAudit(entries, "w1", false));
    }

}
