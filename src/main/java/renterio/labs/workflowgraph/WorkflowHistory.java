/*
 * Rebuilds what a workflow has done from the audit entries written for StepCompletedListener
 * events. It keeps only well-formed entries of the requested workflow and replays them oldest
 * first. Each step is counted once per completion, and each followed transition is counted under
 * its source node and index. The audit values may come back as collections, arrays, strings or
 * various number types. The helpers read each of these leniently, and a value that cannot be read
 * is dropped rather than guessed.
 */
package renterio.labs.workflowgraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.renterio.audit.api.LogEntry;

/**
 * History of a workflow, recorded node by node, from the events of the audit.
 *
 * @param nodes the nodes done, a node completed more than once is reported once but counted each time
 * @param transitions the transitions followed, a transition used more than once is reported once but counted each time
 * @param truncated true when the query for the history of the workflow has reached its limit of entries, the oldest
 *            entries being then ignored
 */
public record WorkflowHistory(List<WorkflowHistory.Step> nodes, List<WorkflowHistory.FollowedTransition> transitions,
        boolean truncated) {

    /**
     * @param count number of times the node has been completed
     */
    public record Step(String id, boolean completed, int count) {
    }

    /**
     * @param count number of times the transition has been followed
     */
    public record FollowedTransition(String source, int index, String name, String target, int count) {
    }

    /**
     * Key of a followed transition : its source node and its index.
     */
    private record Key(String source, int index) {
    }

    /**
     * A well-formed index of transition, read from a value of the audit that can be of any kind. At most 9 digits
     * never parses out of range.
     */
    private static final Pattern INDEX = Pattern.compile("\\d{1,9}");

    /**
     * Builds the history from the entries of the audit, as recorded by {@link StepCompletedListener}.
     * <p>
     * Entries of another workflow or without node id are ignored; the entries are read in the order of their date,
     * then of their id.
     * </p>
     */
    public static WorkflowHistory fromAudit(Collection<LogEntry> entries, String workflowId, boolean truncated) {

        // linked maps keep the order of the events read
        Map<String, Integer> nodes = new LinkedHashMap<>();
        // Keyed by source and index, so two transitions with the same name but different positions
        // stay separate.
        Map<Key, FollowedTransition> transitions = new LinkedHashMap<>();

        // Filtering comes first, so the comparator never meets a null date and later code never
        // meets a null node id.
        entries.stream()
               .filter(e -> isEntryOf(e, workflowId))
               .sorted(Comparator.comparing(LogEntry::getEventDate).thenComparingLong(LogEntry::getId))
               .forEach(e -> {
                   String source = text(e.getExtended().get(WorkflowHistoryConstants.NODE_ID_KEY));
                   // A step completed twice, e.g. entries for A, B, A, gives A with count 2 and B
                   // with count 1, in first-seen order.
                   nodes.merge(source, 1, Integer::sum);

                   List<?> positions = list(e.getExtended().get(WorkflowHistoryConstants.TRANSITIONS_KEY));
                   List<?> names = list(e.getExtended().get(WorkflowHistoryConstants.TRANSITION_NAMES_KEY));
                   List<?> targets = list(e.getExtended().get(WorkflowHistoryConstants.TARGETS_KEY));
                   // Names and targets are matched to indexes by list position; a shorter names or
                   // targets list yields null for the missing items.
                   for (int i = 0; i < positions.size(); i++) {
                       int index = index(positions.get(i));
                       // An unreadable index (-1) is skipped, but the step is still counted.
                       if (index >= 0) {
                           FollowedTransition followed = new FollowedTransition(source, index,
                                   text(item(names, i)), text(item(targets, i)), 1);
                           // The first name and target seen are kept, e.g. two entries following
                           // (A, 0) give one transition with count 2.
                           transitions.merge(new Key(source, index), followed,
                                   (known, again) -> new FollowedTransition(known.source(), known.index(),
                                           known.name(), known.target(), known.count() + 1));
                       }
                   }
               });

        List<Step> steps = new ArrayList<>();
        // Every step read from the audit has completed at least once, so completed is always true
        // here.
        nodes.forEach((id, count) -> steps.add(new Step(id, true, count)));

        // Immutable copies are returned; no element can be null, because every source is non-null
        // and every value is built here.
        return new WorkflowHistory(List.copyOf(steps), List.copyOf(transitions.values()), truncated);
    }

    /**
     * A complete history entry of the listener, in this workflow.
     */
    protected static boolean isEntryOf(LogEntry entry, String workflowId) {
        // Both the workflow id and the node id must be non-blank text; the event id is checked
        // again because the audit query may return other entries.
        return entry != null
                && WorkflowHistoryConstants.STEP_COMPLETED_EVENT.equals(entry.getEventId())
                && entry.getEventDate() != null
                && entry.getExtended() != null
                && workflowId != null
                && workflowId.equals(text(entry.getExtended().get(WorkflowHistoryConstants.WORKFLOW_ID_KEY)))
                && text(entry.getExtended().get(WorkflowHistoryConstants.NODE_ID_KEY)) != null;
    }

    /**
     * @return the text read, null when absent or blank
     */
    protected static String text(Object value) {
        if (value == null) {
            return null;
        }
        // Whitespace is trimmed, so "  " is treated like a missing value.
        String text = value.toString().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * @return the items of a list read from the audit as a collection, an array or a comma separated string, empty
     *         otherwise
     */
    protected static List<?> list(Object value) {
        return switch (value) {
            // A collection is copied, so later reads index a stable list.
            case Collection<?> c -> new ArrayList<>(c);
            case Object[] a -> Arrays.asList(a);
            // Example: "0, 2" gives ["0", "2"], which index then parses as 0 and 2.
            case String s when !s.isBlank() ->
                    Arrays.stream(s.split(",")).map(String::trim).toList();
            case null, default -> List.of();
        };
    }

    protected static Object item(List<?> list, int i) {
        // A position past the end of a parallel list reads as missing, not as an error.
        return i < list.size() ? list.get(i) : null;
    }

    /**
     * @return the non negative integer, -1 when it is read as anything else: each kind is read on its own, a
     *         double-to-int truncation would accept 2.7 and count a transition that has not been followed
     */
    protected static int index(Object value) {
        return switch (value) {
            case Integer i -> i >= 0 ? i : -1;
            // Longs outside the int range are rejected rather than wrapped around.
            case Long i -> i >= 0 && i <= Integer.MAX_VALUE ? i.intValue() : -1;
            case Short i -> i >= 0 ? i : -1;
            case Number n -> {
                double d = n.doubleValue();
                // Only whole, in-range values pass, e.g. 3.0 gives 3, while -1.0 and NaN give -1.
                yield d >= 0 && d <= Integer.MAX_VALUE && d == Math.rint(d) ? (int) d : -1;
            }
            // A string like "-1" or one longer than 9 digits fails the pattern and gives -1.
            case String s when INDEX.matcher(s.trim()).matches() -> Integer.parseInt(s.trim());
            case null, default -> -1;
        };
    }

}
