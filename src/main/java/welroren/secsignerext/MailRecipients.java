/*
 * Holds the To, Cc and Bcc lists of a mail in final fields set once by the constructor. The lists
 * are stored and returned as given, without copying, so callers share them.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The To, Cc and Bcc addresses of a mail.
 */
public class MailRecipients extends TransferObject {

	private static final long serialVersionUID = 1L;

	private final List<String> to;
	private final List<String> cc;
	private final List<String> bcc;

	public MailRecipients(@NotNull List<String> to, @NotNull List<String> cc, @NotNull List<String> bcc) {
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
	}

	@NotNull
	public List<String> getTo() {
		return to;
	}

	@NotNull
	public List<String> getCc() {
		return cc;
	}

	@NotNull
	public List<String> getBcc() {
		return bcc;
	}
}
