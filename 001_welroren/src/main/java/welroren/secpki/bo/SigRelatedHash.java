package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sig related hash (table SigRelatedHash).
 */
public class SigRelatedHash extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "hash", "signedDocHashId", "maxRows" };

	private String hash;
	private Long signedDocHashId;
	private Long maxRows;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public Long getSignedDocHashId() {
		return signedDocHashId;
	}

	public void setSignedDocHashId(Long signedDocHashId) {
		this.signedDocHashId = signedDocHashId;
	}

	public Long getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(Long maxRows) {
		this.maxRows = maxRows;
	}
}
