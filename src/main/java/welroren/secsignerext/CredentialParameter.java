package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of pubKeyCredParams in WebAuthn creation options: a public-key credential with a COSE
 * algorithm.
 */
public class CredentialParameter {

	private final CoseAlgorithm algorithm;

	public CredentialParameter(CoseAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public Map<String, Object> toJsonObject() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("type", "public-key");
		m.put("alg", Long.valueOf(algorithm.getValue()));
		return m;
	}
}
