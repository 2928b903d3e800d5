/*
 * Holds one stored email: subject and sender, status and mode codes, content and raw content
 * bytes, a certificate id, a processed flag, the organisation, and the ids of an encryption and a
 * signing condition. EmailPart and EmailRecipient each carry an emailId field. The accessors here
 * store and return values as given.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored email (table Email).
 */
public class Email extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "encryptionConditionId", "orgId", "subject", "content", "certificateId", "sender", "status", "signConditionId", "mode", "messageId", "rawContent", "processed" };

	private Long encryptionConditionId;
	private Long orgId;
	private String subject;
	/**
	 * content and rawContent are two separate byte arrays, and their getters return them without
	 * copying.
	 */
	private byte[] content;
	private Long certificateId;
	private String sender;
	/**
	 * status and mode are bare Integer codes, and this class defines no values for them.
	 */
	private Integer status;
	private Long signConditionId;
	private Integer mode;
	/**
	 * messageId is held as a java.util.Date and passed through unchanged.
	 */
	private Date messageId;
	private byte[] rawContent;
	/**
	 * Boxed, so null, false and true are three distinct states.
	 */
	private Boolean processed;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getEncryptionConditionId() {
		return encryptionConditionId;
	}

	public void setEncryptionConditionId(Long encryptionConditionId) {
		this.encryptionConditionId = encryptionConditionId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public Long getCertificateId() {
		return certificateId;
	}

	public void setCertificateId(Long certificateId) {
		this.certificateId = certificateId;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Long getSignConditionId() {
		return signConditionId;
	}

	public void setSignConditionId(Long signConditionId) {
		this.signConditionId = signConditionId;
	}

	public Integer getMode() {
		return mode;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public Date getMessageId() {
		return messageId;
	}

	public void setMessageId(Date messageId) {
		this.messageId = messageId;
	}

	public byte[] getRawContent() {
		return rawContent;
	}

	public void setRawContent(byte[] rawContent) {
		this.rawContent = rawContent;
	}

	public Boolean getProcessed() {
		return processed;
	}

	public void setProcessed(Boolean processed) {
		this.processed = processed;
	}
}
