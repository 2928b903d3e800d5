package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sig related hash (table SigRelatedHash).
 */
public class SigRelatedHash extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "signedDocHashId", "hash", "maxRows" };

	private Long signedDocHashId;
	private String hash;
	private Long maxRows;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getSignedDocHashId() {
		return signedDocHashId;
	}

	public void setSignedDocHashId(Long signedDocHashId) {
		this.signedDocHashId = signedDocHashId;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public Long getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(Long maxRows) {
		this.maxRows = maxRows;
	}
}
