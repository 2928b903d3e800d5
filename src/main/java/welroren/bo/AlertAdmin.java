/*
 * Holds one AlertAdmin record: the owning orgId, a main address and a CC address, and the subject
 * and body text, each with a plain getter and setter. defAttributes reports the five names in
 * field order, and no address format or length is checked here.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * Recipient and wording of a schedule's alert and status mails (table AlertAdmin).
 */
public class AlertAdmin extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "email", "ccEmail", "subject", "text" };

	private Long orgId;
	private String email;
	/**
	 * Kept apart from email as its own String, with no check that it is set.
	 */
	private String ccEmail;
	private String subject;
	private String text;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCcEmail() {
		return ccEmail;
	}

	public void setCcEmail(String ccEmail) {
		this.ccEmail = ccEmail;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
