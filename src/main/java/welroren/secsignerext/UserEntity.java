package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user of WebAuthn creation options: user handle (Base64url), name and display name.
 */
public class UserEntity {

	private final String id;
	private final String name;
	private final String displayName;

	public UserEntity(String id, String name, String displayName) {
		this.id = id;
		this.name = name;
		this.displayName = displayName;
	}

	public Map<String, Object> toJsonObject() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", id);
		m.put("name", name);
		m.put("displayName", displayName);
		return m;
	}
}
