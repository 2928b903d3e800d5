package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The contact a signer session acts for. A contact verified just now by a permalink OTP comes with
 * the session's extern secret and is new; the contact of a logged-in user has none and edits.
 */
public class AuthContext {

	@NotNull
	private final ContactRecord contactRecord;
	@Nullable
	private final String externSecret;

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

	public boolean isNewContact() {
		return externSecret != null;
	}

	public boolean isEditor() {
		return externSecret == null;
	}
}
