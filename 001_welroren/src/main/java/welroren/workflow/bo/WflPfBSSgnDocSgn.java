package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.SignatureException;

/**
 * Pairs one step signer with one workflow document. Both ids must be set before the record is
 * valid.
 */
public class WflPfBSSgnDocSgn extends Entity {
    private static final long serialVersionUID = 20241001002L;
    private Long stepSignerId;
    private Long documentId;

    private static final String attributeNames[] = new String[]
            {"wflPfStepSignerId", "workflDocumentId"};

    @Override
    public String[] defAttributes() { return attributeNames; }
    @Override
    public boolean isCopyable() { return false; }
    @Override
    public boolean isArchivable() { return false; }

    @Override
    public void validate() throws SignatureException {
        // The signer id is checked first, so when both ids are missing only the signer error is
        // reported.
        if (getStepSignerId() == null) {
            throw new SignatureException(this, "wflPfStepSignerId", BoErrorType.MISSING);
        }
        if (getDocumentId() == null) {
            throw new SignatureException(this, "workflDocumentId", BoErrorType.MISSING);
        }
    }

    public Long getStepSignerId() {
        return stepSignerId;
    }

    public void setStepSignerId(Long stepSignerId) {
        this.stepSignerId = stepSignerId;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }
}
