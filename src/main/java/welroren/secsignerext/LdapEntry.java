package welroren.secsignerext;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;

/**
 * A user found in a directory: the profile read from him, and all his attributes, each with the
 * list of its values.
 */
public class LdapEntry {

	@NotNull
	private final IdProfile profile;
	@NotNull
	private final Map<String, Object> attributes;

	public LdapEntry(@NotNull IdProfile profile, @NotNull Map<String, Object> attributes) {
		this.profile = profile;
		this.attributes = attributes;
	}

	@NotNull
	public IdProfile getProfile() {
		return profile;
	}

	/** @return the attributes by name; each value is a {@link List} of the attribute's values */
	@NotNull
	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
