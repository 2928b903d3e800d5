/*
 * Persistent record of one signer change on a portfolio step: which step signer and step it
 * concerns, the signer it names (by signer type, pattern, user group, generic role, user or
 * contact address), whether it is a substitute, who made the change and when it was processed.
 * Setters fill in the linking and bookkeeping fields, while getters read back the signer's
 * identity, with getContact choosing one display value. There is no validate override, so this
 * class requires no field.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Persistent model: a record informing that a signer change happened.
*/
public class WflPfSgnrChange extends Entity {
    private static final long serialVersionUID = 20211019001L;
    private Long wflPfStepSignerId;
    private Long workflPfStepId;
    private Long workflSignerTypeId;
    private String signerName;
    private Long wrkflSgnrPatternId;
    private Long portfolioId;
    private Long userGroupId;
    /**
     * Boxed flags may be null as well as true or false.
     */
    private Boolean isSubstitute;
    private Long wflPfSgnrChgRefId;
    private Long genericUserGroupId;
    private Long userIdId;
    private String contactEmailAddr;
    private Boolean active;
    /**
     * Stays null until setProcessedAt is called.
     */
    private Date processedAt;
    private Long changedBy;

    /**
     * The attribute list is longer than the field list: names such as signerFirstName,
     * emailAddress and dateChanged have no field in this class, while each field here is published
     * under its own name.
     */
    private static final String attributeNames[] = new String[]
            { "wflPfStepSignerId", "workflPfStepId", "workflSignerTypeId", "wrkflSgnrPatternId", "portfolioId", "signerName",
              "signerFirstName", "signerLastName", "signerTitle", "userGroupId", "genericUserGroupId",
              "extUserGroup", "userIdId", "extUserName", "emailAddress", "mobilePhoneNr",
              "isSubstitute", "isExtern", "isDelegate", "isPlaceholder", "active",
              "contactEmailAddr", "wflPfSgnrChgRefId",
              "dateChanged", "processedAt"
            , "changedBy"};

    @Override
    public String[] defAttributes() { return attributeNames; }

    /**
     * Stored under wflPfStepSignerId, the name used in the attribute list.
     */
    public void setStepSignerId(Long stepSignerId) {
        this.wflPfStepSignerId = stepSignerId;
    }

    public void setStepId(Long stepId) {
        this.workflPfStepId = stepId;
    }

    public Long getSignerTypeId() {
        return workflSignerTypeId;
    }

    public String getSignerName() {
        return signerName;
    }

    public Long getPatternId() {
        return wrkflSgnrPatternId;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setSubstitute(Boolean substitute) {
        this.isSubstitute = substitute;
    }

    /**
     * Kept in wflPfSgnrChgRefId, which is published under that same name.
     */
    public void setChangeRefId(Long changeRefId) {
        this.wflPfSgnrChgRefId = changeRefId;
    }

    public void setChangedBy(Long changedBy) {
        this.changedBy = changedBy;
    }

    public Long getUserId() {
        return userIdId;
    }

    /** @return the generic user group (role) the signer stands for */
    public Long getRoleId() {
        return genericUserGroupId;
    }

    public void setRoleId(Long genericUserGroupId) {
        this.genericUserGroupId = genericUserGroupId;
    }

    /** @return the contact of the signer: the name if any, else the e-mail address */
    public String getContact() {
        // The name wins whenever it is non-null; only a null name falls back to the address, and
        // if both are null the result is null.
        return signerName != null ? signerName : contactEmailAddr;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setProcessedAt(Date processedAt) {
        this.processedAt = processedAt;
    }
}
