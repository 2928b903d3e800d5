/*
 * Holds one hash row tied to an object, with a hash type, a state, the owning organisation and a
 * user group. It names the six attributes in field order for defAttributes. Every value is a boxed
 * or reference type, so each starts as null.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.SortableBytes;

/**
 * Stored sig doc over hash (table SigDocOverHash).
 */
public class SigDocOverHash extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "objectId", "hash", "hashType", "state", "orgId", "genericUserGroupId" };

	private Long objectId;
	/**
	 * Kept as SortableBytes rather than a raw byte array; the setter stores the given object as
	 * is.
	 */
	private SortableBytes hash;
	private Integer hashType;
	private Integer state;
	private Long orgId;
	private Long genericUserGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Null until set; an objectId equal to DUMMY_ID (0) is a set value, not a missing one.
	 */
	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public SortableBytes getHash() {
		return hash;
	}

	public void setHash(SortableBytes hash) {
		this.hash = hash;
	}

	public Integer getHashType() {
		return hashType;
	}

	public void setHashType(Integer hashType) {
		this.hashType = hashType;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	/** Object id of a placeholder row that refers to no document. */
	public static final long DUMMY_ID = 0L;
}
