package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A WebAuthn credential response as the client sends it: credential id, client data JSON and
 * either the attestation object (registration) or authenticator data, signature and user handle
 * (assertion). Binary parts arrive Base64 or Base64url encoded.
 */
public class ClientData {

	private final SortableBytes rawId;
	private final String clientDataJson;
	private final String type;
	private final String origin;
	private final SortableBytes challenge;
	private AttestationObject attestationObject;
	private AuthenticatorData authenticatorData;
	private SortableBytes signature;
	private String userHandle;

	/** A registration response. */
	public ClientData(@NotNull String rawId, @NotNull String clientDataJson, @NotNull String attestationObject)
			throws JsonParseException, IOException {
		this.rawId = new SortableBytes(Base64Codec.decode(rawId));
		this.clientDataJson = clientDataJson;
		JsonObject json = JsonParser.parse(clientDataJson);
		this.type = json.getString("type");
		this.origin = json.getString("origin");
		String c = json.getString("challenge");
		if (type == null || origin == null || c == null) {
			throw new JsonParseException("Client data lacks type, origin or challenge");
		}
		this.challenge = new SortableBytes(Base64Codec.decode(c));
		this.attestationObject = new AttestationObject(Base64Codec.decode(attestationObject));
	}

	/** An assertion response; the user handle is optional. */
	public ClientData(@NotNull String rawId, @NotNull String clientDataJson, @NotNull String authenticatorData, @NotNull String signature,
			@Nullable String userHandle) throws JsonParseException, IOException {
		this.rawId = new SortableBytes(Base64Codec.decode(rawId));
		this.clientDataJson = clientDataJson;
		JsonObject json = JsonParser.parse(clientDataJson);
		this.type = json.getString("type");
		this.origin = json.getString("origin");
		String c = json.getString("challenge");
		if (type == null || origin == null || c == null) {
			throw new JsonParseException("Client data lacks type, origin or challenge");
		}
		this.challenge = new SortableBytes(Base64Codec.decode(c));
		this.authenticatorData = new AuthenticatorData(Base64Codec.decode(authenticatorData));
		this.signature = new SortableBytes(Base64Codec.decode(signature));
		this.userHandle = userHandle == null || userHandle.isEmpty() ? null : Base64Codec.encodeBase64Url(Base64Codec.decode(userHandle));
	}

	public SortableBytes getRawId() {
		return rawId;
	}

	/** @return the client data JSON as UTF-8 bytes, as its hash is signed */
	public SortableBytes getClientDataJson() {
		return new SortableBytes(clientDataJson.getBytes(StandardCharsets.UTF_8));
	}

	/** @return "webauthn.create" or "webauthn.get" */
	public String getType() {
		return type;
	}

	public String getOrigin() {
		return origin;
	}

	public SortableBytes getChallenge() {
		return challenge;
	}

	/** @return the attestation object of a registration, else null */
	@Nullable
	public AttestationObject getAttestationObject() {
		return attestationObject;
	}

	/** @return the authenticator data of an assertion, else null */
	@Nullable
	public AuthenticatorData getAuthenticatorData() {
		return authenticatorData;
	}

	@Nullable
	public SortableBytes getSignature() {
		return signature;
	}

	/** @return the user handle in Base64url, or null if the client sent none */
	@Nullable
	public String getUserHandle() {
		return userHandle;
	}

	@Override
	public String toString() {
		return "ClientData [type=" + type + ", origin=" + origin + ", rawId=" + Base64Codec.encodeBase64Url(rawId.getBytes())
				+ (attestationObject != null ? ", " + attestationObject : "") + (authenticatorData != null ? ", " + authenticatorData : "") + "]";
	}
}
