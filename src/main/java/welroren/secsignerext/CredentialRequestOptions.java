package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * WebAuthn credential request options (navigator.credentials.get), sent to the client as JSON
 * under "publicKey"; binary values are Base64url encoded.
 */
public class CredentialRequestOptions {

	private final String challenge;
	private final Long timeout;
	private final String rpId;
	private final List<CredentialDescriptor> allowCredentials;
	private final UserVerification userVerification;

	/**
	 * @param challenge the challenge in standard Base64, as it is stored with the credentials
	 */
	public CredentialRequestOptions(String challenge, @Nullable Long timeout, String rpId, List<CredentialDescriptor> allowCredentials,
			@Nullable UserVerification userVerification) {
		this.challenge = challenge;
		this.timeout = timeout;
		this.rpId = rpId;
		this.allowCredentials = allowCredentials;
		this.userVerification = userVerification;
	}

	/** @return the options as a JSON object of maps and lists: {"publicKey": {...}} */
	public Map<String, Object> toJsonObject() {
		Map<String, Object> pk = new LinkedHashMap<>();
		pk.put("challenge", Base64Codec.encodeBase64Url(Base64Codec.decode(challenge)));
		if (timeout != null) {
			pk.put("timeout", timeout);
		}
		pk.put("rpId", rpId);
		List<Object> allow = new ArrayList<>();
		allowCredentials.forEach(c -> allow.add(c.toJsonObject()));
		pk.put("allowCredentials", allow);
		if (userVerification != null) {
			pk.put("userVerification", userVerification.getValue());
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("publicKey", pk);
		return m;
	}

	@Override
	public String toString() {
		return JsonUtil.toJson(toJsonObject());
	}
}
