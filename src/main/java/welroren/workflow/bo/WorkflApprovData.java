/*
 * Contact and identity data for one approval of a portfolio step, tied to an approval, a portfolio
 * and a step: e-mail, mobile number, name parts, title, salutation and a delegation type id. It
 * has no validate override, so every field may be null, and it is neither copyable nor archivable.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

public class WorkflApprovData extends Entity {
    private static final long serialVersionUID = 20240709001L;
    private Long approvalId;
    private Long portfolioId;
    private Long stepId;

    private String emailAddress;
    private String mobilePhoneNr;
    private String signerFirstName;
    private String signerLastName;
    private String signerTitle;

    /**
     * A boxed id that stays null until setDelegationTypeId is called.
     */
    private Long delegationTypeId;
    private String salutation;

    /**
     * approvalId and stepId are published as workflPfApprovalId and workflPfStepId; the other
     * attribute names equal the field names.
     */
    private static final String attributeNames[] = new String[]
            {"workflPfApprovalId", "portfolioId", "workflPfStepId",
             "emailAddress", "mobilePhoneNr",
             "signerFirstName", "signerLastName", "signerTitle", "delegationTypeId", "salutation"};

    @Override
    public String[] defAttributes() { return attributeNames; }
    @Override
    public boolean isArchivable() { return false; }  
    @Override
    public boolean isCopyable() { return false; }

    /**
     * The approval, portfolio and step ids can be set but have no getters in this class.
     */
    public void setApprovalId(Long approvalId) {
        this.approvalId = approvalId;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getMobilePhoneNr() {
        return mobilePhoneNr;
    }

    public void setMobilePhoneNr(String mobilePhoneNr) {
        this.mobilePhoneNr = mobilePhoneNr;
    }

    public String getSignerFirstName() {
        return signerFirstName;
    }

    public void setSignerFirstName(String signerFirstName) {
        this.signerFirstName = signerFirstName;
    }

    public String getSignerLastName() {
        return signerLastName;
    }

    public void setSignerLastName(String signerLastName) {
        this.signerLastName = signerLastName;
    }

    public String getSignerTitle() {
        return signerTitle;
    }

    public void setSignerTitle(String signerTitle) {
        this.signerTitle = signerTitle;
    }

    public Long getDelegationTypeId() {
        return delegationTypeId;
    }

    public void setDelegationTypeId(Long delegationTypeId) {
        this.delegationTypeId = delegationTypeId;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }
}
