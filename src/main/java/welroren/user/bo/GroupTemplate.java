/*
 * Holds an organisation id and a list of user group ids kept as one comma-separated string; the
 * setter stores that string unchanged and the getter parses it into a new ordered set on every
 * call, so changing the returned set does not change the stored string.
 */
package welroren.user.bo;

import java.util.LinkedHashSet;
import java.util.Set;

import welroren.secsignerext.Entity;

/**
 * Stored group template (table GroupTemplate).
 */
public class GroupTemplate extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userGroupIdSet", "orgId" };

	private String userGroupIdSet;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** @return the ids of the user groups, stored comma-separated in userGroupIdSet */
	public Set<Long> getUserGroupIdSet() {
		// LinkedHashSet keeps first-seen order and drops repeats: "3, 7,,3" splits into "3", " 7",
		// "" and "3", the blank piece is skipped, the rest are trimmed and the result is {3, 7}. A
		// null string gives an empty set; a piece like "x" makes Long.valueOf throw
		// NumberFormatException.
		Set<Long> ids = new LinkedHashSet<>();
		if (userGroupIdSet != null) {
			for (String id : userGroupIdSet.split(",")) {
				if (!id.isBlank()) {
					ids.add(Long.valueOf(id.trim()));
				}
			}
		}
		return ids;
	}

	public void setUserGroupIdSet(String userGroupIdSet) {
		this.userGroupIdSet = userGroupIdSet;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
