/*
 * One archived e-mail for an organisation: message id, in-reply-to, reverse path, sender, date,
 * subject, the raw message bytes, an indexed flag, a short content preview and the thread it is
 * linked to. validate runs the base checks, then requires orgId, the sender and the message bytes,
 * and caps the string fields. The record id lives in the inherited id, reached through getRecordId
 * and the deprecated setRecordId.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class ArchivedMail extends Entity {
	private static final long serialVersionUID = 20260618001L;

	/**
	 * Twelve attribute names, one for each of the twelve fields declared below.
	 */
	private static final String[] attributeNames = { "orgId", "messageId", "inreplyto", "reversePath", "mailfrom", "mailFromUserIdId", "mailDate", "subject", "mail", "indexed", "archMailThreadId", "contentPreview" };

	private Long orgId;
	private String messageId;
	private String inreplyto;
	private String reversePath;
	private String mailfrom;
	private Long mailFromUserIdId;
	private Date mailDate;
	private String subject;
	/**
	 * Raw message bytes, required by validate. setMail and getMail pass the same array reference
	 * with no copy.
	 */
	private byte[] mail;
	private Boolean indexed;
	private String contentPreview;
	private Long archMailThreadId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException {
		super.validate();

		// Only orgId, mailFrom and mail use the required checks. The other strings get only length
		// caps: 255 for messageId, inreplyto and contentPreview, and 1024 for reversePath and
		// subject.
		checkRequired("orgId", getOrgId());
		checkMaxLength("messageId", getMessageId(), 255);
		checkMaxLength("inreplyto", getInreplyto(), 255);
		checkMaxLength("reversePath", getReversePath(), 1024);
		checkRequiredMaxLength("mailFrom", getMailfrom(), 1024);
		checkMaxLength("subject", getSubject(),1024);
		checkRequired("mail", getMail());
		checkMaxLength("contentPreview", getContentPreview(), 255);
	}

	/**
	 * Marked deprecated. It only forwards to the inherited setId, and getRecordId reads the value
	 * back through getId.
	 */
	@Deprecated
	public void setRecordId(final Long recordId){
		setId(recordId);
	}

	public Long getRecordId() {
		return getId();
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(final Long orgId) {
		this.orgId = orgId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(final String messageId) {
		this.messageId = messageId;
	}

	public String getInreplyto() {
		return inreplyto;
	}

	public void setInreplyto(final String inreplyto) {
		this.inreplyto = inreplyto;
	}

	public String getReversePath() {
		return reversePath;
	}

	public void setReversePath(final String reversePath) {
		this.reversePath = reversePath;
	}

	public String getMailfrom() {
		return mailfrom;
	}

	public void setMailfrom(final String mailfrom) {
		this.mailfrom = mailfrom;
	}

	public void setMailFromUserIdId(final Long mailFromUserIdId) {
		this.mailFromUserIdId = mailFromUserIdId;
	}

	public Date getMailDate() {
		return mailDate;
	}

	public void setMailDate(final Date mailDate) {
		this.mailDate = mailDate;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public byte[] getMail() {
		return mail;
	}

	public void setMail(final byte[] mail) {
		this.mail = mail;
	}

	public void setIndexed(final Boolean indexed) {
		this.indexed = indexed;
	}

	public Long getArchMailThreadId() {
		return archMailThreadId;
	}

	public void setArchMailThreadId(final Long archMailThreadId) {
		this.archMailThreadId = archMailThreadId;
	}

	public String getContentPreview() {
		return contentPreview;
	}

	public void setContentPreview(final String contentPreview) {
		this.contentPreview = contentPreview;
	}

}
