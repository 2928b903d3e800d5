/*
 * Recipient of an archived mail: the address text, an optional linked user id, and cc and bcc
 * flags. Validation requires the owning mail id and a recipient of at most 1024 characters.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class ArchMailRecip extends Entity {
	private static final long serialVersionUID = 20260120002L;

	private static final String[] attributeNames = { "archivedMailId", "recipient", "cc", "bcc", "userIdId" };

	private Long archivedMailId;
	private String recipient;
	private Long userIdId;
	/**
	 * Both flags are Boolean wrappers that stay null unless their setters are called.
	 */
	private Boolean cc;
	private Boolean bcc;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException {
		super.validate();

		checkRequired("archivedMailId", getArchivedMailId());
		// The limit is 1024 characters here, against 255 for file names and message ids in the
		// sibling classes, so recipient text between 256 and 1024 characters passes.
		checkRequiredMaxLength("recipient", getRecipient(), 1024);
	}

	public Long getArchivedMailId() {
		return archivedMailId;
	}

	public void setArchivedMailId(final Long archivedMailId) {
		this.archivedMailId = archivedMailId;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(final String recipient) {
		this.recipient = recipient;
	}

	public void setCc(final Boolean cc) {
		this.cc = cc;
	}

	public void setBcc(final Boolean bcc) {
		this.bcc = bcc;
	}

	public void setUserIdId(final Long userIdId) {
		this.userIdId = userIdId;
	}
}
