package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A field of a permalink configuration, mapped to a column.
 */
public class PermalinkConfItem extends Entity {

	/** The columns a permalink field can be mapped to. */
	public enum Column {
		emailAddress, firstName, lastName, mailSalutation, companyName, mobilePhoneNr, zipCode;

		/** @return the column of the name, ignoring case; null for none */
		public static Column fromName(String name) {
			for (Column column : values()) {
				if (column.name().equalsIgnoreCase(name)) {
					return column;
				}
			}
			return null;
		}
	}

	private static final long serialVersionUID = 20261217001L;
	private Long workflowTemplateId;
	private String columnName;
	private String fieldName;
	private Boolean mandatory;

	private static final String[] attributeNames = {
			"workflowTemplateId", "columnName", "fieldName", "mandatory" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	public String getColumnName() {
		return columnName;
	}

	/** The name of the form field the item asks for, as the permalink form sends it. */
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Boolean getMandatory() {
		return mandatory;
	}

	public void setMandatory(Boolean mandatory) {
		this.mandatory = mandatory;
	}
}
