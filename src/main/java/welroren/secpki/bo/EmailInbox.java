/*
 * Holds one inbox record with a single field, its email address, stored as given without any
 * format check.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored email inbox (table EmailInbox).
 */
public class EmailInbox extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The only attribute name that defAttributes reports.
	 */
	private static final String[] attributeNames = { "emailAddress" };

	private String emailAddress;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
}
