/*
 * Holds the authenticator selection criteria given at construction and turns them into a
 * JSON-ready map. toJsonObject is the only method that reads all four fields.
 */
package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The authenticatorSelection of WebAuthn creation options: attachment, resident key wishes and
 * user verification; null parts are left out.
 */
public class AuthenticatorSelection {

	private final AuthenticatorAttachment attachment;
	private final Boolean requireResidentKey;
	private final String residentKey;
	private final UserVerification userVerification;

	public AuthenticatorSelection(@Nullable AuthenticatorAttachment attachment, @Nullable Boolean requireResidentKey, @Nullable String residentKey,
			@Nullable UserVerification userVerification) {
		this.attachment = attachment;
		this.requireResidentKey = requireResidentKey;
		this.residentKey = residentKey;
		this.userVerification = userVerification;
	}

	@Nullable
	public AuthenticatorAttachment getAttachment() {
		return attachment;
	}

	/**
	 * A LinkedHashMap keeps the keys in a fixed order: attachment, requireResidentKey,
	 * residentKey, userVerification. Attachment and user verification are written as their
	 * WebAuthn string values, and the other two as given. With all four fields null, the result is
	 * an empty map.
	 */
	public Map<String, Object> toJsonObject() {
		Map<String, Object> m = new LinkedHashMap<>();
		if (attachment != null) {
			m.put("authenticatorAttachment", attachment.getValue());
		}
		if (requireResidentKey != null) {
			m.put("requireResidentKey", requireResidentKey);
		}
		if (residentKey != null) {
			m.put("residentKey", residentKey);
		}
		if (userVerification != null) {
			m.put("userVerification", userVerification.getValue());
		}
		return m;
	}
}
