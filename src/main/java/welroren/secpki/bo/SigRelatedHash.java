/*
 * Holds a hash string linked to a signed-document hash row, plus a row limit. Instances are
 * ordered by the id inherited from Entity.
 */
package welroren.secpki.bo;

import java.util.Comparator;

import welroren.secsignerext.Entity;

/**
 * Stored sig related hash (table SigRelatedHash), ordered by id (the order of storing).
 */
public class SigRelatedHash extends Entity implements Comparable<SigRelatedHash> {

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

	@Override
	public int compareTo(SigRelatedHash other) {
		// Null ids sort after all others, and two nulls compare equal; for ids 5, null and 3 the
		// order is 3, 5, null.
		return Comparator.nullsLast(Long::compare).compare(getId(), other.getId());
	}
}
