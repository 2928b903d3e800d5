/*
 * Holds a mail's parsed header values in final fields set once by the constructor, with getters
 * that hand them back unchanged. Only the references list is normalised on the way in.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parsed headers of a mail. The getter names follow the ArchivedMail attributes, so the
 * object converts into an ArchivedMail.
 */
public class MailHeaders extends TransferObject {

	private static final long serialVersionUID = 1L;

	private final String mailFrom;
	private final String messageId;
	private final String inreplyto;
	private final Date mailDate;
	private final MailRecipients mailRecipientsTo;
	private final String subject;
	private final List<String> references;

	public MailHeaders(String mailFrom, @Nullable String messageId, @Nullable String inreplyto, @Nullable Date mailDate,
			MailRecipients mailRecipientsTo, @Nullable String subject, @Nullable List<String> references) {
		this.mailFrom = mailFrom;
		this.messageId = messageId;
		this.inreplyto = inreplyto;
		this.mailDate = mailDate;
		this.mailRecipientsTo = mailRecipientsTo;
		this.subject = subject;
		// A null references list becomes an empty list, so getReferences keeps its @NotNull
		// promise. The other nullable fields stay null.
		this.references = references == null ? Collections.emptyList() : references;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	@Nullable
	public String getMessageId() {
		return messageId;
	}

	@Nullable
	public String getInreplyto() {
		return inreplyto;
	}

	@Nullable
	public Date getMailDate() {
		return mailDate;
	}

	public MailRecipients getMailRecipientsTo() {
		return mailRecipientsTo;
	}

	@Nullable
	public String getSubject() {
		return subject;
	}

	@NotNull
	public List<String> getReferences() {
		return references;
	}
}
