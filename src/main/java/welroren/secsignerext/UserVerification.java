package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * WebAuthn user verification requirement: required, preferred or discouraged.
 */
public enum UserVerification {
	REQUIRED("required"),
	PREFERRED("preferred"),
	DISCOURAGED("discouraged");

	private final String value;

	UserVerification(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** @return the requirement of this WebAuthn value, or null for null or blank; other values throw */
	@Nullable
	public static UserVerification fromValue(@Nullable String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		for (UserVerification u : values()) {
			if (u.value.equalsIgnoreCase(value)) {
				return u;
			}
		}
		throw new IllegalArgumentException("Unknown user verification requirement " + value);
	}
}
