/*
 * Holds the parameters of a WebAuthn registration and turns them into nested maps and lists for
 * JsonUtil to serialize for navigator.credentials.create. Relying party, user, challenge and
 * algorithm list are written unconditionally. Timeout, attestation and authenticator selection are
 * written only when not null. Excluded credentials are written only when the list is neither null
 * nor empty. Nested entities each build their own part through toJsonObject.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * WebAuthn credential creation options (navigator.credentials.create), sent to the client as
 * JSON under "publicKey"; binary values are Base64url encoded.
 */
public class CredentialCreationOptions {

	private final RelyingPartyEntity rp;
	private final String challenge;
	private final UserEntity user;
	private final List<CredentialParameter> pubKeyCredParams;
	private final Long timeout;
	private final AttestationConveyance attestation;
	private final AuthenticatorSelection authenticatorSelection;
	private final List<CredentialDescriptor> excludeCredentials;

	/**
	 * @param challenge the challenge in standard Base64, as it is stored with the credential
	 */
	public CredentialCreationOptions(RelyingPartyEntity rp, String challenge, UserEntity user, List<CredentialParameter> pubKeyCredParams,
			@Nullable Long timeout, @Nullable AttestationConveyance attestation, @Nullable AuthenticatorSelection authenticatorSelection,
			@Nullable List<CredentialDescriptor> excludeCredentials) {
		this.rp = rp;
		this.challenge = challenge;
		this.user = user;
		this.pubKeyCredParams = pubKeyCredParams;
		this.timeout = timeout;
		this.attestation = attestation;
		this.authenticatorSelection = authenticatorSelection;
		this.excludeCredentials = excludeCredentials;
	}

	/** @return the options as a JSON object of maps and lists: {"publicKey": {...}} */
	public Map<String, Object> toJsonObject() {
		// LinkedHashMap keeps insertion order, so the JSON lists the keys in the order they are
		// put.
		Map<String, Object> pk = new LinkedHashMap<>();
		pk.put("rp", rp.toJsonObject());
		pk.put("user", user.toJsonObject());
		// The challenge is stored in standard Base64 and converted here: decoded to bytes, then
		// re-encoded in the Base64url alphabet, where for example '+' and '/' become '-' and '_'.
		pk.put("challenge", Base64Codec.encodeBase64Url(Base64Codec.decode(challenge)));
		List<Object> params = new ArrayList<>();
		pubKeyCredParams.forEach(p -> params.add(p.toJsonObject()));
		pk.put("pubKeyCredParams", params);
		if (timeout != null) {
			pk.put("timeout", timeout);
		}
		if (attestation != null) {
			pk.put("attestation", attestation.getValue());
		}
		if (authenticatorSelection != null) {
			pk.put("authenticatorSelection", authenticatorSelection.toJsonObject());
		}
		if (excludeCredentials != null && !excludeCredentials.isEmpty()) {
			List<Object> exclude = new ArrayList<>();
			excludeCredentials.forEach(c -> exclude.add(c.toJsonObject()));
			pk.put("excludeCredentials", exclude);
		}
		// Wrapping under "publicKey" gives the argument shape that navigator.credentials.create
		// takes.
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("publicKey", pk);
		return m;
	}

	@Override
	public String toString() {
		// Builds the maps afresh on each call and returns their JSON text.
		return JsonUtil.toJson(toJsonObject());
	}
}
