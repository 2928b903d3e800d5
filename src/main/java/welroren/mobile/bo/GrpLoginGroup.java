/*
 * Holds one stored row with a single nullable generic user group ID, which defAttributes names for
 * the Entity base class. A new instance has the ID null until setGenericUserGroupId is called.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored grp login group (table GrpLoginGroup).
 */
public class GrpLoginGroup extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "genericUserGroupId" };

	private Long genericUserGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
}
