/*
 * Links a workflow portfolio id to a hook id, with the time of subscription and an active flag. It
 * opts out of soft deletion and auditing. Its id name is the two reference names joined by a
 * comma.
 */
package welroren.webhook.bo;

import java.util.Date;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * Represents the subscription of a WorkflPf to a WHook.
 */
public class WHookSub extends Entity {

    private static final long serialVersionUID = 20260508001L;
    /**
     * dateChanged is listed although this class declares no such field. Entity declares
     * getDateChanged, and this class does not override it.
     */
    private static final String[] attributeNames = {
            "workflPortfolioId",
            "wHookId",
            "subscribedAt",
            "active",
            "dateChanged"
    };

    /** ID of the workflow portfolio (required). */
    private Long workflPortfolioId;

    /** ID of the hook (required). */
    private Long wHookId;

    /** Time when the subscription occurred (required). */
    private Date subscribedAt;

    /** Active flag (required). */
    private Boolean active;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws ValidationException {
        // The base checks run first, and then the four subscription fields. dateChanged is the one
        // listed name that is not required here.
        super.validate();
        checkRequired("workflportfolioId", getWorkflPortfolioId());
        checkRequired("wHookId", getWHookId());
        checkRequired("subscribedAt", getSubscribedAt());
        checkRequired("active", getActive());
    }

    @Override
    public boolean isSoftDeleted() {
        return false;
    }

    @Override
    public boolean isAudited() {
        return false;
    }

    @Override
    public String getIdName() {
        return "workflportfolioId,wHookId";
    }

    public Long getWorkflPortfolioId() {
        return workflPortfolioId;
    }

    public void setWorkflPortfolioId(Long workflPortfolioId) {
        this.workflPortfolioId = workflPortfolioId;
    }

    public Long getWHookId() {
        return wHookId;
    }

    public void setWHookId(Long wHookId) {
        this.wHookId = wHookId;
    }

    public Date getSubscribedAt() {
        return subscribedAt;
    }

    public void setSubscribedAt(Date subscribedAt) {
        this.subscribedAt = subscribedAt;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
