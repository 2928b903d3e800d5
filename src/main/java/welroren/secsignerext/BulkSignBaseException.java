package welroren.secsignerext;

import welroren.workflow.bo.WorkflStepSigner;

/**
 * A step updated together with its signer: the history keeps a snapshot of both.
 */
public class BulkSignBaseException extends DocumentHistoryEntry {

    private WorkflStepSigner signer;

    public WorkflStepSigner getSigner() {
        return signer;
    }

    public void setSigner(WorkflStepSigner signer) {
        this.signer = signer;
    }
}
