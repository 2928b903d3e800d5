/*
 * Records a contact request from a requester user and org to a recipient user and org. It also
 * holds a status code and a flag that hides the request from the requester. validate runs the base
 * checks and then requires each of the six own fields, so any one of them being null makes
 * validation fail.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class ContactRequest extends Entity{
    private static final long serialVersionUID = 20250724001L;

    private static final String[] attributeNames = new String[]{
            "requesterOrgId",
            "requesterUserIdId",
            "recipientOrgId",
            "recipientUserIdId",
            "contactReqStatus",
            "hideFromRequester",
            "dateCreated",
            "dateChanged"
    };

    private Long requesterOrgId;
    private Long requesterUserIdId;
    private Long recipientOrgId;
    private Long recipientUserIdId;
    /**
     * Status is a raw Long code, and this class does not limit which values are allowed.
     */
    private Long contactReqStatus;
    /**
     * A Boolean wrapper that validate still requires, so FALSE must be set explicitly rather than
     * left as null.
     */
    private Boolean hideFromRequester;

    public ContactRequest() {
        super();
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws ValidationException {
        // Base checks come first, then the own fields in list order, starting with requesterOrgId.
        super.validate();
        checkRequired("requesterOrgId", getRequesterOrgId());
        checkRequired("requesterUserIdId", getRequesterUserIdId());
        // Reads the field directly, as this class has a setter for recipientOrgId but no getter.
        checkRequired("recipientOrgId", recipientOrgId);
        checkRequired("recipientUserIdId", getRecipientUserIdId());
        checkRequired("contactReqStatus", getContactReqStatus());
        checkRequired("hideFromRequester", getHideFromRequester());
    }

    public Long getRequesterUserIdId() {
        return requesterUserIdId;
    }

    public void setRequesterUserIdId(Long requesterUserIdId) {
        this.requesterUserIdId = requesterUserIdId;
    }

    public Long getRecipientUserIdId() {
        return recipientUserIdId;
    }

    public void setRecipientUserIdId(Long recipientUserIdId) {
        this.recipientUserIdId = recipientUserIdId;
    }

    public Boolean getHideFromRequester() {
        return hideFromRequester;
    }

    public void setHideFromRequester(Boolean hideFromRequester) {
        this.hideFromRequester = hideFromRequester;
    }

    public Long getContactReqStatus() {
        return contactReqStatus;
    }

    public void setContactReqStatus(Long contactReqStatus) {
        this.contactReqStatus = contactReqStatus;
    }

    public Long getRequesterOrgId() {
        return requesterOrgId;
    }

    public void setRequesterOrgId(Long requesterOrgId) {
        this.requesterOrgId = requesterOrgId;
    }

    /**
     * The parameter is named orgId but is stored as the recipient org, not the requester org.
     */
    public void setRecipientOrgId(Long orgId) {
        this.recipientOrgId = orgId;
    }
}
