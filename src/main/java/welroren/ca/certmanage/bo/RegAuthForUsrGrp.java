/*
 * Carries one RegAuthForUsrGrp record, pairing genericUserGroupId with registAuthId plus a
 * selectFields string, through plain getters and setters; defAttributes returns these three names
 * in declaration order from a shared static array.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored reg auth for usr grp (table RegAuthForUsrGrp).
 */
public class RegAuthForUsrGrp extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "genericUserGroupId", "registAuthId", "selectFields" };

	/**
	 * Both ids are boxed and read as null until set.
	 */
	private Long genericUserGroupId;
	private Long registAuthId;
	private String selectFields;

	@Override
	public String[] defAttributes() {
		// Returns that array itself, not a copy.
		return attributeNames;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public Long getRegistAuthId() {
		return registAuthId;
	}

	public void setRegistAuthId(Long registAuthId) {
		this.registAuthId = registAuthId;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(String selectFields) {
		this.selectFields = selectFields;
	}
}
