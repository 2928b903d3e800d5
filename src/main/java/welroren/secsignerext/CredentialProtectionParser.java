package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Reads from stored WebAuthn options whether user verification is required: by the
 * credProtect extension ("userVerificationRequired") or by a userVerification of "required".
 */
public class CredentialProtectionParser {

	private final boolean userVerificationRequired;

	private CredentialProtectionParser(boolean userVerificationRequired) {
		this.userVerificationRequired = userVerificationRequired;
	}

	/** @param optionsJson the options as sent to the client, with or without the "publicKey" wrapper */
	public static CredentialProtectionParser parse(@NotNull String optionsJson) throws JsonParseException {
		JsonObject options = JsonParser.parse(optionsJson);
		JsonObject pk = options.getObject("publicKey");
		if (pk == null) {
			pk = options;
		}
		boolean required = "required".equalsIgnoreCase(pk.getString("userVerification"));
		JsonObject selection = pk.getObject("authenticatorSelection");
		if (selection != null && "required".equalsIgnoreCase(selection.getString("userVerification"))) {
			required = true;
		}
		JsonObject extensions = pk.getObject("extensions");
		if (extensions != null && "userVerificationRequired".equals(extensions.getString("credentialProtectionPolicy"))) {
			required = true;
		}
		return new CredentialProtectionParser(required);
	}

	public boolean requiresUserVerification() {
		return userVerificationRequired;
	}
}
