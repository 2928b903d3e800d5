package welroren.secsignerext;

import welroren.workflow.bo.WorkflStepSigner;

/**
 * A signer of a step replaced or edited: the history keeps the old and the new signer.
 */
public class SignerStepChange extends DocumentHistoryEntry {

    private WorkflStepSigner oldSigner;
    private WorkflStepSigner newSigner;

    public WorkflStepSigner getOldSigner() {
        return oldSigner;
    }

    public void setOldSigner(WorkflStepSigner oldSigner) {
        this.oldSigner = oldSigner;
    }

    public WorkflStepSigner getNewSigner() {
        return newSigner;
    }

    public void setNewSigner(WorkflStepSigner newSigner) {
        this.newSigner = newSigner;
    }
}
