package welroren.secsignerext;

import welroren.workflow.bo.WorkflStepSigner;

/**
 * A signer checked on its step: the history keeps a snapshot of the step and the signer.
 */
public class CheckSignerItem extends DocumentHistoryEntry {

    private WorkflStepSigner signer;

    public WorkflStepSigner getSigner() {
        return signer;
    }

    public void setSigner(WorkflStepSigner signer) {
        this.signer = signer;
    }
}
