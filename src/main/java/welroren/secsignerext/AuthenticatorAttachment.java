package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * WebAuthn authenticator attachment: a platform (built-in) or a cross-platform (roaming)
 * authenticator.
 */
public enum AuthenticatorAttachment {
	PLATFORM("platform"),
	CROSS_PLATFORM("cross-platform");

	private final String value;

	AuthenticatorAttachment(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** @return the attachment of this WebAuthn value, or null for null; other values throw */
	@Nullable
	public static AuthenticatorAttachment fromValue(@Nullable String value) {
		if (value == null) {
			return null;
		}
		for (AuthenticatorAttachment a : values()) {
			if (a.value.equalsIgnoreCase(value)) {
				return a;
			}
		}
		throw new IllegalArgumentException("Unknown authenticator attachment " + value);
	}
}
