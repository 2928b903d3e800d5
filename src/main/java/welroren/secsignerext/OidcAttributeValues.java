package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The value of a user attribute for a SAML response or an OpenID Connect token: one text, or,
 * for an attribute of several directory values, their JSON array.
 */
public class OidcAttributeValues {

	@NotNull
	private final String value;

	public OidcAttributeValues(@NotNull String value) {
		this.value = value;
	}

	/** Whether the value is a JSON array of several values. */
	public boolean isArray() {
		String trimmed = value.trim();
		return trimmed.startsWith("[") && trimmed.endsWith("]");
	}

	@NotNull
	public String getValue() {
		return value;
	}
}
