/*
 * Mapping row assigning one generic user group to one workflow preset, usable wherever a
 * GenericUserGroupMapping is expected. Its id is the pair of preset id and group id, and validate
 * requires both.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;
import welroren.user.bo.GenericUserGroupMapping;

public class WflPresetGrps extends Entity implements GenericUserGroupMapping {
	private static final long serialVersionUID = 20220302001L;
	private Long workflowPresetId;
	private Long genericUserGroupId;
	
	/**
	 * Attribute names start with a capital letter, matching the names validate reports in its
	 * errors.
	 */
	private static final String attributeNames[] = new String[]
		{ "WorkflowPresetId", "GenericUserGroupId" };

	@Override
	public String[] defAttributes() { return attributeNames; }
	@Override
	public boolean isCopyable() { return false; }

	@Override
	public void validate() throws ValidationException {
		// The preset is checked first, so a row missing both ids reports WorkflowPresetId.
		if (getWorkflowPresetId() == null) {
			throw new ValidationException(this, "WorkflowPresetId",
							BoErrorType.REQUIRED);
		}
		if (getGenericUserGroupId() == null) {
			throw new ValidationException(this, "GenericUserGroupId",
							BoErrorType.REQUIRED);
		}
	}

	public Long getWorkflowPresetId() {
		return workflowPresetId;
	}
	public void setWorkflowPresetId(Long workflowPresetId) {
		this.workflowPresetId = workflowPresetId;
	}

	@Override
	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}
	@Override
	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	/**
	 * Names both key columns, comma-separated, so a row is identified by the preset and the group
	 * together.
	 */
	@Override
	public String getIdName() { return "workflowPresetId,genericUserGroupId"; }

}
