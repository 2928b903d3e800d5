/*
 * Message id referenced by an archived mail, stored against the owning mail's id.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class ArchMailRef extends Entity {
	private static final long serialVersionUID = 20260127002L;

	private static final String[] attributeNames = { "archivedMailId", "messageId" };

	private Long archivedMailId;
	private String messageId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException {
		// Base checks run first. Then the owning mail id must be present, and messageId goes
		// through the required-with-length helper with a limit of 255, in that order.
		super.validate();

		checkRequired("archivedMailId", getArchivedMailId());
		checkRequiredMaxLength("messageId", getMessageId(), 255);
	}

	public Long getArchivedMailId() {
		return archivedMailId;
	}

	public void setArchivedMailId(final Long archivedMailId) {
		this.archivedMailId = archivedMailId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(final String messageId) {
		this.messageId = messageId;
	}
}
