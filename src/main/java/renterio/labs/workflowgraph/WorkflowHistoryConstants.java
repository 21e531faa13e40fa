/*
 * Keys shared by StepCompletedListener, which writes the history events, and by the operation and
 * WorkflowHistory, which read them back.
 */
package renterio.labs.workflowgraph;

/**
 * Names of the event and of the audit entries of the workflow history recorded by the step completion listener,
 * common to the writing and the reading of the history.
 */
public final class WorkflowHistoryConstants {

    /** Event fired on each document attached to a workflow, when one of its steps completes. */
    public static final String STEP_COMPLETED_EVENT = "lwgWorkflowStepCompleted";

    /**
     * Used by the extended-info audit query and by isEntryOf to keep only this workflow's entries.
     */
    public static final String WORKFLOW_ID_KEY = "lwgWorkflowId";

    public static final String MODEL_NAME_KEY = "lwgModelName";

    /**
     * An entry without a readable value for this key is ignored by the reader.
     */
    public static final String NODE_ID_KEY = "lwgNodeId";

    /** Indexes of the followed transitions in the transitions of the step. */
    public static final String TRANSITIONS_KEY = "lwgTransitions";

    /** Names of the followed transitions. */
    public static final String TRANSITION_NAMES_KEY = "lwgTransitionNames";

    /** Ids of the target nodes of the followed transitions. */
    public static final String TARGETS_KEY = "lwgTargets";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private WorkflowHistoryConstants() {
        // constants
    }

}
