/*
 * Reads a FIDO metadata statement's JSON into lists. The constructor gathers the main and
 * alternative descriptions in order, the attestation types and the attestation root certificates,
 * and the getters hand out those lists as they are.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The metadata statement of a FIDO metadata entry: descriptions, attestation types and
 * attestation root certificates (Base64 DER).
 */
public class MetadataStatement {

	private final List<String> descriptions = new ArrayList<>();
	private final List<String> attestationTypes;
	private final List<String> attestationRootCertificates;

	public MetadataStatement(@NotNull JsonObject json) throws JsonParseException {
		String description = json.getString("description");
		if (description != null && !description.isBlank()) {
			descriptions.add(description);
		}
		JsonObject alternatives = json.getObject("alternativeDescriptions");
		if (alternatives != null) {
			// Alternative descriptions are added in the key order getMembers gives, without the
			// blank check the main description gets.
			for (String lang : alternatives.getMembers().keySet()) {
				descriptions.add(alternatives.getString(lang));
			}
		}
		CasJsonArray types = json.getArray("attestationTypes");
		attestationTypes = types == null ? new ArrayList<>() : types.getStringValues();
		// A missing attestationTypes array gives an empty list, but a missing
		// attestationRootCertificates array stays null, so callers of that getter must check for
		// null.
		CasJsonArray roots = json.getArray("attestationRootCertificates");
		attestationRootCertificates = roots == null ? null : roots.getStringValues();
	}

	/** @return the description first, then the alternative descriptions; may be empty */
	public List<String> getDescriptions() {
		return descriptions;
	}

	public List<String> getAttestationTypes() {
		return attestationTypes;
	}

	@Nullable
	public List<String> getAttestationRootCertificates() {
		return attestationRootCertificates;
	}
}
