/*
 * Describes a certificate issuer as a bean of six attributes: four hash strings plus the raw
 * public key and subject name bytes. The Entity base class reaches these values through
 * defAttributes. Each name in attributeNames matches a field here, and each field has a plain
 * getter and setter with no checks.
 */
package welroren.dave.bo;

import welroren.secsignerext.Entity;

/**
 * Stored ocsp cert id issuer (table OcspCertIDIssuer).
 */
public class OcspCertIDIssuer extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "keyHashSha256", "nameHashSha256", "publicKey", "subjectName", "keyHash", "nameHash" };

	private String keyHashSha256;
	private String nameHashSha256;
	/**
	 * Both byte fields are stored and returned as the same array the caller passed in, not as a
	 * copy.
	 */
	private byte[] publicKey;
	private byte[] subjectName;
	private String keyHash;
	private String nameHash;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getKeyHashSha256() {
		return keyHashSha256;
	}

	public void setKeyHashSha256(String keyHashSha256) {
		this.keyHashSha256 = keyHashSha256;
	}

	public String getNameHashSha256() {
		return nameHashSha256;
	}

	public void setNameHashSha256(String nameHashSha256) {
		this.nameHashSha256 = nameHashSha256;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public byte[] getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(byte[] subjectName) {
		this.subjectName = subjectName;
	}

	public String getKeyHash() {
		return keyHash;
	}

	public void setKeyHash(String keyHash) {
		this.keyHash = keyHash;
	}

	public String getNameHash() {
		return nameHash;
	}

	public void setNameHash(String nameHash) {
		this.nameHash = nameHash;
	}
}
