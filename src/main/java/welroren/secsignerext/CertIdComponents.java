/*
 * Holds an encoded certificate, two algorithm identifiers and an issuer certificate, all set once
 * by the constructor and read through getters; with no setters, the references stay as given.
 */
package welroren.secsignerext;

public class CertIdComponents {
	private AlgorithmIdentifier hashAlgorithm;
	private AlgorithmIdentifier issuerKeyHashAlgorithm;
	private Certificate2 issuerCertificate;
	private byte[] encodedCertificate;
	
	public CertIdComponents(byte[] encodedCertificate, AlgorithmIdentifier hashAlgorithm, AlgorithmIdentifier issuerKeyHashAlgorithm, Certificate2 issuerCertificate) {
		this.encodedCertificate = encodedCertificate;
		this.hashAlgorithm = hashAlgorithm;
		this.issuerKeyHashAlgorithm = issuerKeyHashAlgorithm;
		this.issuerCertificate = issuerCertificate;
	}
	
	public AlgorithmIdentifier getHashAlgorithm() {
		return hashAlgorithm;
	}

	public AlgorithmIdentifier getIssuerKeyHashAlgorithm() {
		return issuerKeyHashAlgorithm;
	}
	
	public Certificate2 getIssuerCertificate() {
		return issuerCertificate;
	}

	/**
	 * Returns the array reference stored by the constructor, so changes to its bytes are seen by
	 * every holder.
	 */
	public byte[] getEncodedCertificate() {
		return encodedCertificate;
	}

}
