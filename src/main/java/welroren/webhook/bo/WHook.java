package welroren.webhook.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * A registered webhook.
 */
public class WHook extends Entity {

    private static final long serialVersionUID = 20260302001L;

    private static final String[] attributeNames = {
            "orgId",
            "url",
            "secret",
            "eventType",
            "active",
            "createdBy",
            "dateCreated",
            "dateChanged",
            "failureCount"
    };

    /** ID of the organization that owns this hook (required). */
    private Long orgId;

    /** Target URL, at most 2048 characters (required). */
    private String url;

    /** Secret of the hook, at most 512 characters (required). */
    private String secret;

    /** The event type that triggers this hook, at most 255 characters (required). */
    private String eventType;

    /** Whether the hook is active (required). */
    private Boolean active;

    /** Failure counter of the hook (required). */
    private Integer failureCount;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Sets the organization of this hook.
     *
     * @param orgId the organisation's primary key
     */
    public void assignOrgId(Long orgId) {
        // This goes through the inherited setEntityOrgId and also writes the orgId field below.
        // validate reads that field through getOrgId, so it must be set with setOrgId.
        setEntityOrgId(orgId);
        setOrgId(orgId);
    }

    @Override
    public void validate() throws ValidationException {
        // The inherited checks run first. Then every required field is checked for null before any
        // length limit is applied.
        super.validate();
        checkRequired("orgId", getOrgId());
        checkRequired("url", getUrl());
        checkRequired("secret", getSecret());
        checkRequired("eventType", getEventType());
        checkRequired("active", getActive());
        checkRequired("failureCount", getFailureCount());
        checkMaxLength("url", url, 2048);
        checkMaxLength("secret", secret, 512);
        checkMaxLength("eventType", eventType, 255);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Integer getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(Integer failureCount) {
        this.failureCount = failureCount;
    }
}
