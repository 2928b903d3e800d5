package welroren.secsignerext;

/**
 * The groups, by name, that a user of an org is to be a member of.
 */
public class UserGroupAssignment {

	private Long userIdId;
	private String[] groupNames;
	private Long orgId;

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String[] getGroupNames() {
		return groupNames;
	}

	public void setGroupNames(String[] groupNames) {
		this.groupNames = groupNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
