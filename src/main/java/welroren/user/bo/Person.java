/*
 * Holds a person's name, e-mail data, contact text and full name as stored attributes, plus a
 * contacts array that is set and read separately and is not among the attribute names.
 */
package welroren.user.bo;

import welroren.bo.Contact;
import welroren.secsignerext.Entity;

/**
 * Stored person (table Person).
 */
public class Person extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Lists six names in field order; contacts is left out, so only these six fields are reported
	 * by defAttributes.
	 */
	private static final String[] attributeNames = { "lastName", "firstName", "email", "emailAddressVerifd", "contact", "fullName" };

	private String lastName;
	private String firstName;
	private String email;
	/**
	 * A Boolean wrapper, so null when unset; setEmail does not touch it, so a caller that changes
	 * the address must reset this flag itself.
	 */
	private Boolean emailAddressVerifd;
	/** The person's contact data, stored as Contact rows with this person's id (not a column). */
	private Contact[] contacts;
	private String contact;
	/**
	 * Kept as its own value; setFirstName and setLastName do not recompute it, so it can differ
	 * from the two name fields.
	 */
	private String fullName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean getEmailAddressVerifd() {
		return emailAddressVerifd;
	}

	public void setEmailAddressVerifd(Boolean emailAddressVerifd) {
		this.emailAddressVerifd = emailAddressVerifd;
	}

	public Contact[] getContacts() {
		// Returns the held array itself, so changes made through it show in this object.
		return contacts;
	}

	public void setContacts(Contact[] contacts) {
		this.contacts = contacts;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
}
