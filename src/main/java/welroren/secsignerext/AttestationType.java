package welroren.secsignerext;

/**
 * How an authenticator attested its new credential (WebAuthn section 6.5.3).
 */
public enum AttestationType {
	NONE,
	SELF,
	BASIC,
	ATTCA,
	AnonymizationCA;

	/** @return the name FIDO metadata statements use for the type in attestationTypes */
	public static String toWireName(AttestationType type) {
		switch (type) {
		case SELF:
			return "basic_surrogate";
		case BASIC:
			return "basic_full";
		case ATTCA:
			return "attca";
		case AnonymizationCA:
			return "anonca";
		default:
			return "none";
		}
	}
}
