package welroren.secsignerext;

/**
 * Represents a contact request
 */
public class ContactRequest extends TransferObject {

    /**
     * Id of the contact request
     */
    private Long contactRequestId;

    /**
     * Id of the user who sent the request
     */
    private Long requesterUserId;

    /**
     * Id of the user the request is addressed to
     */
    private Long recipientUserId;

    /**
     * Status of the contact request
     */
    private Long contactReqStatus;

    /**
     * Printed by toString, but no accessor in this class exposes it.
     */
    private Boolean hideFromRequester;

    public Long getContactRequestId() {
        return contactRequestId;
    }

    public Long getRequesterUserId() {
        return requesterUserId;
    }

    public Long getRecipientUserId() {
        return recipientUserId;
    }

    /** The setters below take the property names of the stored request, for copyBOToTO. */
    public void setId(Long id) {
        this.contactRequestId = id;
    }

    public void setRequesterUserIdId(Long requesterUserIdId) {
        this.requesterUserId = requesterUserIdId;
    }

    public void setRecipientUserIdId(Long recipientUserIdId) {
        this.recipientUserId = recipientUserIdId;
    }

    public void setHideFromRequester(Boolean hideFromRequester) {
        this.hideFromRequester = hideFromRequester;
    }

    public Long getContactReqStatus() {
        return contactReqStatus;
    }

    /**
     * The setter name differs from the getter getContactReqStatus, but both use contactReqStatus.
     */
    public void setContactRequestStatus(Long contactReqStatus) {
        this.contactReqStatus = contactReqStatus;
    }

    @Override
    public String toString() {
        // All five fields appear, and null ids print as the word null.
        return "ContactRequestTO{" + "contactRequestId=" + contactRequestId + ", requesterUserIdId=" + requesterUserId + ", recipientUserIdId=" + recipientUserId + ", contactReqStatus=" + contactReqStatus + ", hideFromRequester=" + hideFromRequester + '}';
    }
}
