package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * WebAuthn attestation conveyance preference: none, indirect, direct or enterprise.
 */
public enum AttestationConveyance {
	NONE("none"),
	INDIRECT("indirect"),
	DIRECT("direct"),
	ENTERPRISE("enterprise");

	private final String value;

	AttestationConveyance(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** @return the preference of this WebAuthn value, or null for null or blank; other values throw */
	@Nullable
	public static AttestationConveyance fromValue(@Nullable String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		for (AttestationConveyance a : values()) {
			if (a.value.equalsIgnoreCase(value)) {
				return a;
			}
		}
		throw new IllegalArgumentException("Unknown attestation conveyance preference " + value);
	}
}
