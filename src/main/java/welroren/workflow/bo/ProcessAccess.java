/*
 * Links a data process to a user group with two flags, granted and readOnly, both nullable Boolean
 * wrappers. Only the data process id can be read back here; the group id and both flags have
 * setters only.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * The access a role has to a data process.
 */
public class ProcessAccess extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long dataProcessId;
	private Long userGroupId;
	private Boolean granted;
	private Boolean readOnly;

	/**
	 * The attribute names follow the field order.
	 */
	private static final String[] attributeNames = {
			"dataProcessId", "userGroupId", "granted", "readOnly" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getDataProcessId() {
		return dataProcessId;
	}

	public void setDataProcessId(Long dataProcessId) {
		this.dataProcessId = dataProcessId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public void setGranted(Boolean granted) {
		this.granted = granted;
	}

	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}
}
