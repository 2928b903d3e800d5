package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outcome of a verified attestation statement: its type, the DER certificate chain (leaf
 * first) and descriptions of the authenticator model.
 */
public class AttestationResult {

	private final AttestationType attestationType;
	private final List<byte[]> certificates;
	private List<String> descriptions = new ArrayList<>();

	public AttestationResult(@NotNull AttestationType attestationType, @NotNull List<byte[]> certificates) {
		this.attestationType = attestationType;
		this.certificates = certificates;
	}

	public AttestationType getAttestationType() {
		return attestationType;
	}

	/** @return the attestation certificates, leaf first; empty without a chain */
	public List<byte[]> getCertificates() {
		return certificates;
	}

	public List<String> getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(List<String> descriptions) {
		this.descriptions = descriptions;
	}

	/** @return the leaf certificate in Base64, or null without a chain */
	@Nullable
	public String getAttestationCertificate() {
		return certificates.isEmpty() ? null : Base64Codec.encode(certificates.get(0));
	}

	/** @return the certificates between leaf and last in Base64, comma separated, or null */
	@Nullable
	public String getIntermediateCertificates() {
		if (certificates.size() < 3) {
			return null;
		}
		return certificates.subList(1, certificates.size() - 1).stream().map(Base64Codec::encode).collect(Collectors.joining(","));
	}

	/** @return the last certificate of a chain of two or more in Base64, or null */
	@Nullable
	public String getTrustAnchor() {
		return certificates.size() < 2 ? null : Base64Codec.encode(certificates.get(certificates.size() - 1));
	}

	/** @return true if a certificate chain vouches for the credential (basic or CA attestation) */
	public boolean isTrusted() {
		return !certificates.isEmpty() && attestationType != AttestationType.SELF && attestationType != AttestationType.NONE;
	}

	/** @return the first description, else the attestation type */
	public String getDetails() {
		return descriptions.isEmpty() ? attestationType.toString() : descriptions.get(0);
	}
}
