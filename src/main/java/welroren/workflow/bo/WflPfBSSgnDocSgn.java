/*
 * Persistent link record joining a step signer, a document and a portfolio step, exposed to the
 * entity layer through its attribute list and checked by validate before use.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * Pairs one step signer with one workflow document of a portfolio step. Both the signer and the
 * document id must be set before the record is valid.
 */
public class WflPfBSSgnDocSgn extends Entity {
    private static final long serialVersionUID = 20241001002L;
    private Long stepSignerId;
    private Long documentId;
    /**
     * The step id is carried and published but not checked by validate, so a record with no step
     * still passes.
     */
    private Long workflPfStepId;

    /**
     * Attribute names follow the persistence names, not the field names: stepSignerId is published
     * as wflPfStepSignerId and documentId as workflDocumentId, in the same order as the three
     * fields.
     */
    private static final String attributeNames[] = new String[]
            {"wflPfStepSignerId", "workflDocumentId", "workflPfStepId"};

    @Override
    public String[] defAttributes() { return attributeNames; }
    @Override
    public boolean isCopyable() { return false; }
    @Override
    public boolean isArchivable() { return false; }

    @Override
    public void validate() throws ValidationException {
        // The signer is checked first, so a record missing both ids reports only
        // wflPfStepSignerId.
        if (getStepSignerId() == null) {
            throw new ValidationException(this, "wflPfStepSignerId", BoErrorType.REQUIRED);
        }
        if (getDocumentId() == null) {
            throw new ValidationException(this, "workflDocumentId", BoErrorType.REQUIRED);
        }
    }

    public Long getStepSignerId() {
        return stepSignerId;
    }

    public void setStepSignerId(Long stepSignerId) {
        this.stepSignerId = stepSignerId;
    }

    public Long getWorkflPfStepId() {
        return workflPfStepId;
    }

    public void setWorkflPfStepId(Long workflPfStepId) {
        this.workflPfStepId = workflPfStepId;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }
}
