package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The contact a signer session acts for. A contact verified by a permalink OTP comes with the
 * session's extern secret; the contact of a logged-in user has none. The start from a template
 * marks the contact it made the signer of a step with the extern secret, one without account.
 */
public class AuthContext {

	@NotNull
	private final ContactRecord contactRecord;
	@Nullable
	private final String externSecret;
	private boolean stepSigner;
	@Nullable
	private ContactSignerSession session;

	public AuthContext(@NotNull ContactRecord contactRecord) {
		this(contactRecord, null);
	}

	public AuthContext(@NotNull ContactRecord contactRecord, @Nullable String externSecret) {
		this.contactRecord = contactRecord;
		this.externSecret = externSecret;
	}

	@NotNull
	public ContactRecord getContactRecord() {
		return contactRecord;
	}

	public Long getUserId() {
		return contactRecord.getUserId();
	}

	/**
	 * Whether her start made the contact the signer of a step with the extern secret, and the session
	 * acting for her holds no signer yet.
	 */
	public boolean isNewContact() {
		return stepSigner && externSecret != null && (session == null || session.getSigner() == null);
	}

	/** Whether the contact signs her own step in the session: her start made her its signer, whom the session holds. */
	public boolean isEditor() {
		return stepSigner && session != null && session.getSigner() != null;
	}

	/** Marks the contact as the signer of a step with the extern secret her start from a template made her. */
	public void setStepSigner(boolean stepSigner) {
		this.stepSigner = stepSigner;
	}

	/**
	 * The session acts for the contact from now on. What her start made of the session's former
	 * contact with the same extern secret holds for her.
	 */
	void setSession(@NotNull ContactSignerSession session, @Nullable AuthContext former) {
		this.session = session;
		if (former != null && former.externSecret != null && former.externSecret.equals(externSecret)) {
			this.stepSigner |= former.stepSigner;
		}
	}
}
