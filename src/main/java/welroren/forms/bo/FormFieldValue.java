/*
 * Holds the value of one field within one form instance, keyed by formId, instanceId and fieldId.
 * Text goes in value and bytes go in fileContent. The five attribute names match the five fields.
 */
package welroren.forms.bo;

import welroren.secsignerext.Entity;

/**
 * The value of one form field in one form instance; file fields keep their bytes.
 */
public class FormFieldValue extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long formId;
	private Long instanceId;
	private Long fieldId;
	private String value;
	/**
	 * fileContent has a getter but no setter in this class, and the getter returns the held array
	 * itself.
	 */
	private byte[] fileContent;

	private static final String[] attributeNames = {
			"formId", "instanceId", "fieldId", "value", "fileContent" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public Long getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}

	public Long getFieldId() {
		return fieldId;
	}

	public void setFieldId(Long fieldId) {
		this.fieldId = fieldId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public byte[] getFileContent() {
		return fileContent;
	}
}
