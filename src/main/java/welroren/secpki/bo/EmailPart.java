/*
 * Holds one part of an email: the id in emailId and the part's content bytes.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored email part (table EmailPart).
 */
public class EmailPart extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * This list also names a name attribute, which has no field or accessor in this class.
	 */
	private static final String[] attributeNames = { "emailId", "content", "name" };

	private Long emailId;
	private byte[] content;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getEmailId() {
		return emailId;
	}

	public void setEmailId(Long emailId) {
		this.emailId = emailId;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
