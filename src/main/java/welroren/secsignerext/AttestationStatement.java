package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The attestation statement ("attStmt") of an attestation object: algorithm, signature and
 * certificate chain (x5c), as the packed, fido-u2f and none formats carry them.
 */
public class AttestationStatement {

	private final Map<?, ?> values;

	public AttestationStatement(@NotNull Map<?, ?> values) {
		this.values = values;
	}

	/** @return the COSE algorithm ("alg"), or null */
	@Nullable
	public Long getAlgorithm() {
		Object alg = values.get("alg");
		return alg instanceof Long ? (Long) alg : null;
	}

	@Nullable
	public byte[] getSignature() {
		Object sig = values.get("sig");
		return sig instanceof byte[] ? (byte[]) sig : null;
	}

	/** @return the DER certificates of "x5c", leaf first; empty if there are none */
	@NotNull
	public List<byte[]> getCertificates() {
		List<byte[]> certs = new ArrayList<>();
		if (values.get("x5c") instanceof List) {
			for (Object o : (List<?>) values.get("x5c")) {
				if (o instanceof byte[]) {
					certs.add((byte[]) o);
				}
			}
		}
		return certs;
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}
}
