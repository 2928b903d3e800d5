/*
 * Holds a single stored attribute, genericUserGroupId, which defAttributes reports and which the
 * getter and setter pass through unchanged; it stays null until set.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * Stored e mail group user grps (table EMailGroupUserGrps).
 */
public class EMailGroupUserGrps extends Entity {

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
