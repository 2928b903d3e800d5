package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A public-key credential descriptor of WebAuthn options (allowCredentials, excludeCredentials):
 * credential id and optional transport hints.
 */
public class CredentialDescriptor {

	private final SortableBytes id;
	private final List<String> transports;

	public CredentialDescriptor(SortableBytes id, @Nullable List<String> transports) {
		this.id = id;
		this.transports = transports;
	}

	public Map<String, Object> toJsonObject() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("type", "public-key");
		m.put("id", Base64Codec.encodeBase64Url(id.getBytes()));
		if (transports != null) {
			m.put("transports", transports);
		}
		return m;
	}
}
