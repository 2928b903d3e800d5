/*
 * Parses a CBOR WebAuthn attestation object once, in the constructor, and keeps its parts in final
 * fields. The constructor reads one CBOR item, checks its three entries and wraps the statement
 * and authenticator data in their own types, which the getters return.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A WebAuthn attestation object: the CBOR map of format ("fmt"), attestation statement
 * ("attStmt") and authenticator data ("authData").
 */
public class AttestationObject {

	private final String format;
	private final AttestationStatement statement;
	private final AuthenticatorData authenticatorData;

	public AttestationObject(@NotNull byte[] cbor) throws IOException {
		// Only the first CBOR item is read; any bytes after it are not looked at.
		Object item = new CborReader(new ByteArrayInputStream(cbor)).readObject();
		if (!(item instanceof Map)) {
			throw new IOException("Attestation object is no CBOR map");
		}
		Map<?, ?> map = (Map<?, ?>) item;
		// All three entries are checked before any field is set, so a missing or mistyped entry
		// fails as an IOException instead of a ClassCastException from the casts below.
		if (!(map.get("fmt") instanceof String) || !(map.get("authData") instanceof byte[]) || !(map.get("attStmt") instanceof Map)) {
			throw new IOException("Attestation object lacks fmt, attStmt or authData");
		}
		format = (String) map.get("fmt");
		statement = new AttestationStatement((Map<?, ?>) map.get("attStmt"));
		authenticatorData = new AuthenticatorData((byte[]) map.get("authData"));
	}

	public String getFormat() {
		return format;
	}

	public AttestationStatement getStatement() {
		return statement;
	}

	public AuthenticatorData getAuthenticatorData() {
		return authenticatorData;
	}

	@Override
	public String toString() {
		// The attestation statement is left out of the text.
		return "AttestationObject [fmt=" + format + ", " + authenticatorData + "]";
	}
}
