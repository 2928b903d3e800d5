/*
 * Holds one recipient of an email: the address as a string and the emailId it belongs to.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored email recipient (table EmailRecipient).
 */
public class EmailRecipient extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "address", "emailId" };

	/**
	 * Holds a single address per record.
	 */
	private String address;
	private Long emailId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Long getEmailId() {
		return emailId;
	}

	public void setEmailId(Long emailId) {
		this.emailId = emailId;
	}
}
