/*
 * Persistent settings for how a signature annotation appears on one document in one portfolio
 * step: flags for endorsement, initials, stacking and QR code, plus the annotation text. Validate
 * requires the annotation text, caps it at 1024 characters and requires the step id, while the
 * portfolio, document and signer links stay optional. Paired getters expose the step and document
 * ids under both their short names and the attribute names workflPfStepId and workflDocumentId.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class WflPfDocSigAnnot extends Entity {
    private static final long serialVersionUID = 20250828001L;
    private Long stepId;
    private Long portfolioId;
    private Long documentId;
    /**
     * Flags are boxed Booleans and start as null, so a caller must check for null before unboxing
     * them.
     */
    private Boolean endorsement;
    private Boolean initials;
    private Boolean signInStack;
    private Boolean sigAnnotationEdit;
    private Boolean qrcode;
    private String sigAnnotation;
    private Boolean signPageStack;
    private Long docSignerId;


    /**
     * The attribute list names the step, portfolio and document as workflPfStepId,
     * workflPortfolioId and workflDocumentId, and lists signPageStack in lowercase as
     * signpagestack.
     */
    private static final String attributeNames[] = new String[]
            {"workflPfStepId", "workflPortfolioId", "workflDocumentId", "endorsement", "initials",
             "signInStack", "sigAnnotation", "sigAnnotationEdit", "qrcode", "signpagestack", "docSignerId"
            };

    @Override
    public String[] defAttributes() { return attributeNames; }


    @Override
    public void validate() throws ValidationException {
        String sigAnnotation = getSigAnnotation();
        // The null check must come before the length check, otherwise length() would throw on a
        // missing annotation.
        if (sigAnnotation == null) {
            throw new ValidationException(this, "sigAnnotation",
                BoErrorType.REQUIRED);
        }
        // The limit counts characters: a 1024-character text passes, a 1025-character one fails
        // with TOO_LONG.
        if (sigAnnotation.length() > 1024) {
            throw new ValidationException(this, "sigAnnotation",
                BoErrorType.TOO_LONG);
        }
        // The step is checked last, so a record with neither annotation nor step reports only
        // sigAnnotation.
        if (getStepId() == null) {
            throw new ValidationException(this, "workflPfStepId",
                BoErrorType.REQUIRED);
        }
    }

    /**
     * Alias of getStepId matching the attribute name workflPfStepId; both read the same field.
     */
    public Long getWorkflPfStepId() {
        return stepId;
    }

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long pfStepId) {
        this.stepId = pfStepId;
    }

    /**
     * The portfolio id, like signPageStack and docSignerId, can be set here but has no getter in
     * this class.
     */
    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    /** Links the annotation to the bulk signature document signer (WflPfBSSgnDocSgn) whose document copy it marks. */
    public void setDocSignerId(Long docSignerId) {
        this.docSignerId = docSignerId;
    }

    /**
     * Alias of getDocumentId under the attribute name workflDocumentId; both read the same field.
     */
    public Long getWorkflDocumentId() {
        return documentId;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    public Boolean getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(Boolean endorsement) {
        this.endorsement = endorsement;
    }

    public Boolean getInitials() {
        return initials;
    }

    public void setInitials(Boolean initials) {
        this.initials = initials;
    }

    public Boolean getSignInStack() {
        return signInStack;
    }

    public void setSignInStack(Boolean signInStack) {
        this.signInStack = signInStack;
    }

    public Boolean getSigAnnotationEdit() {
        return sigAnnotationEdit;
    }

    public void setSigAnnotationEdit(Boolean sigAnnotationEdit) {
        this.sigAnnotationEdit = sigAnnotationEdit;
    }

    public String getSigAnnotation() {
        return sigAnnotation;
    }

    public void setSigAnnotation(String sigAnnotation) {
        this.sigAnnotation = sigAnnotation;
    }

    public void setSignPageStack(Boolean signPageStack) {
        this.signPageStack = signPageStack;
    }

    public Boolean getQrcode() {
        return qrcode;
    }

    public void setQrcode(Boolean qrcode) {
        this.qrcode = qrcode;
    }


}
