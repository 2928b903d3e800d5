package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A field of a permalink configuration, mapped to a column.
 */
public class PermalinkConfItem extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflowTemplateId;
	private String columnName;

	private static final String[] attributeNames = {
			"workflowTemplateId", "columnName" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	public String getColumnName() {
		return columnName;
	}
}
