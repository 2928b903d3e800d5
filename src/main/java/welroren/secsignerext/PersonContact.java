package welroren.secsignerext;

import java.io.Serial;

/**
 * Represents a contact person (non-user).
 * Used for presenting and returning non-user contacts.
 */
public class PersonContact extends TransferObject {


    @Serial
    private static final long serialVersionUID = 20250606001L;

    private String title;

    private String firstName;

    private String lastName;

    private String email;

    private String phoneNumber;

    /** The secret of the contact's sign-up invite, which its invite link carries. */
    private String secret;

    /**
     * Argument order is email, firstName, lastName, title, as the sign-up invites give them. The
     * phone number is not set here and stays null.
     */
    public PersonContact(String email, String firstName, String lastName, String title) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.title = title;
    }

    /**
     * Leaves every field null.
     */
    public PersonContact() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

}
