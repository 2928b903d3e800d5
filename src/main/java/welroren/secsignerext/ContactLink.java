package welroren.secsignerext;

import java.io.Serial;

/**
 * Represents a contact connection between a requester and the corresponding recipient
 */
public class ContactLink extends TransferObject {

    /**
     * Changing this value breaks deserialization of instances written with the old one.
     */
    @Serial
    private static final long serialVersionUID = 20260625004L;

    /**
     * id of the corresponding recipients/accepters contact
     */
    private Long contactId;

    /**
     * Id of the requester
     */
    private Long requesterId;

    /**
     * Message, optional
     */
    private String message;

    /**
     * Id of the contact directory the contact is in
     */
    private Long contactDirectoryId;

    /**
     * E-mail address, first and last name of the contact, as a change of its entry sends them
     */
    private String emailAddress;

    private String firstName;

    private String lastName;
    
    public Long getContactId() {
        return contactId;
    }

    /**
     * Holds the recipient's contact id, not a user id.
     */
    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    /**
     * Id of the requester
     */
    public Long getRequesterId() {
        return requesterId;
    }

    public Long getContactDirectoryId() {
        return contactDirectoryId;
    }

    public void setContactDirectoryId(Long contactDirectoryId) {
        this.contactDirectoryId = contactDirectoryId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Message, optional
     */
    public void setMessage(String message) {
        // Null is allowed, since the message is optional.
        this.message = message;
    }
}
