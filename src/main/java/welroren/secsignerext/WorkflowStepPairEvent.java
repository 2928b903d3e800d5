package welroren.secsignerext;

import welroren.workflow.bo.WorkflowStep;

/**
 * A step replaced by another: the history keeps a change row for each of the two steps.
 */
public class WorkflowStepPairEvent extends DocumentHistoryEntry {

    private final WorkflowStep firstStep;
    private final WorkflowStep secondStep;

    public WorkflowStepPairEvent(WorkflowStep firstStep, WorkflowStep secondStep) {
        this.firstStep = firstStep;
        this.secondStep = secondStep;
    }

    public WorkflowStep getFirstStep() {
        return firstStep;
    }

    public WorkflowStep getSecondStep() {
        return secondStep;
    }
}
