package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The relying party of WebAuthn creation options: its RP ID (a domain) and display name.
 */
public class RelyingPartyEntity {

	private final String id;
	private final String name;

	public RelyingPartyEntity(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public Map<String, Object> toJsonObject() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", id);
		m.put("name", name);
		return m;
	}
}
