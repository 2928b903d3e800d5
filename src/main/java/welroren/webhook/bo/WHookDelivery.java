package welroren.webhook.bo;

import java.util.Date;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * Log entry of a webhook delivery attempt.
 */
public class WHookDelivery extends Entity {

    /**
     * The value matches WHook's, which is allowed because each class has its own serialVersionUID.
     */
    private static final long serialVersionUID = 20260302001L;

    private static final String[] attributeNames = {
            "wHookId",
            "workflPortfolioId",
            "event",
            "deliveryUuid",
            "attemptNumber",
            "deliveredAt"
    };

    /** ID of the hook (required). */
    private Long wHookId;

    /** ID of the workflow portfolio that triggered this delivery (required). */
    private Long workflPortfolioId;

    /** The delivered event, at most 255 characters (required). */
    private String event;

    /** UUID of the delivery, at most 36 characters (required). */
    private String deliveryUuid;

    /** Attempt counter (required). */
    private Integer attemptNumber;

    /** Time when this attempt was made (required). */
    private Date deliveredAt;

    @Override
    public String getIdName() {
        // Overrides the ID attribute name with deliveryId. getId below reads the same inherited
        // entity ID.
        return "deliveryId";
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws ValidationException {
        // All six fields are required, and they are checked after the inherited validation.
        super.validate();
        checkRequired("wHookId", getWHookId());
        checkRequired("workflPortfolioId", getWorkflPortfolioId());
        checkRequired("event", getEvent());
        checkRequired("deliveryUuid", getDeliveryUuid());
        checkRequired("attemptNumber", getAttemptNumber());
        checkRequired("deliveredAt", getDeliveredAt());
        checkMaxLength("event", event, 255);
        // 36 is the length of a UUID in its usual text form: 32 hex digits plus 4 hyphens.
        checkMaxLength("deliveryUuid", deliveryUuid, 36);
    }

    /**
     * Returns the ID of this delivery attempt.
     */
    public Long getId() {
        // This class has no ID field of its own, so the value comes from getEntityId.
        return getEntityId();
    }

    public Long getWHookId() {
        return wHookId;
    }

    public void setWHookId(Long wHookId) {
        this.wHookId = wHookId;
    }

    public Long getWorkflPortfolioId() {
        return workflPortfolioId;
    }

    public void setWorkflPortfolioId(Long workflPortfolioId) {
        this.workflPortfolioId = workflPortfolioId;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getDeliveryUuid() {
        return deliveryUuid;
    }

    public void setDeliveryUuid(String deliveryUuid) {
        this.deliveryUuid = deliveryUuid;
    }

    public Integer getAttemptNumber() {
        return attemptNumber;
    }

    public void setAttemptNumber(Integer attemptNumber) {
        this.attemptNumber = attemptNumber;
    }

    public Date getDeliveredAt() {
        return deliveredAt;
    }

    public void setDeliveredAt(Date deliveredAt) {
        this.deliveredAt = deliveredAt;
    }
}
