package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * Persistent model: a record informing that a signer change happened.
*/
public class WflPfSgnrChange extends Entity {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 20211019001L;
    private Long stepSignerId;
    private Long stepId;
    private Long signerTypeId;
    private String signerName;
    private Long patternId;
    private Long portfolioId;
    private Long userGroupId;
    private Boolean substitute;
    private Long changeRefId;
    private Long changedBy;

    private static final String attributeNames[] = new String[]
            { "wflPfStepSignerId", "workflPfStepId", "workflSignerTypeId", "wrkflSgnrPatternId", "portfolioId", "signerName",
              "signerFirstName", "signerLastName", "signerTitle", "userGroupId", "genericUserGroupId",
              "extUserGroup", "userIdId", "extUserName", "emailAddress", "mobilePhoneNr",
              "isSubstitute", "isExtern", "isDelegate", "isPlaceholder", "active",
              "contactEmailAddr", "wflPfSgnrChgRefId",
              "dateChanged"
            , "changedBy"};

    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into it changes
     * the attributes of every instance.
     */
    @Override
    public String[] defAttributes() { return attributeNames; }

    /**
     * There is no validate override here, so this class requires none of its fields.
     */
    public void setStepSignerId(Long stepSignerId) {
        this.stepSignerId = stepSignerId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public Long getSignerTypeId() {
        return signerTypeId;
    }

    public String getSignerName() {
        return signerName;
    }

    public Long getPatternId() {
        return patternId;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public Long getUserGroupId() {
        return userGroupId;
    }

    /**
     * A Boolean wrapper, so null is possible and distinct from false.
     */
    public void setSubstitute(Boolean substitute) {
        this.substitute = substitute;
    }

    public void setChangeRefId(Long changeRefId) {
        this.changeRefId = changeRefId;
    }

    public void setChangedBy(Long changedBy) {
        this.changedBy = changedBy;
    }
}
