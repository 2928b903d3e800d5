package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored incr hash tree msg (table IncrHashTreeMsg): one hash added to an incremental hash tree.
 */
public class IncrHashTreeMsg extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "incrHashTreeId", "hashValue", "hashType" };

	private Long incrHashTreeId;
	/** The hash, hex encoded. */
	private String hashValue;
	/** What was hashed; 1 is the SHA-256 of a signed document. */
	private Long hashType;


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getIncrHashTreeId() {
		return incrHashTreeId;
	}

	public void setIncrHashTreeId(Long incrHashTreeId) {
		this.incrHashTreeId = incrHashTreeId;
	}

	public String getHashValue() {
		return hashValue;
	}

	public void setHashValue(String hashValue) {
		this.hashValue = hashValue;
	}

	public Long getHashType() {
		return hashType;
	}

	public void setHashType(Long hashType) {
		this.hashType = hashType;
	}
}
