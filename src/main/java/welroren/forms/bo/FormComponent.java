/*
 * Places a component on a form as an Entity bean with formId, componentId, index and required
 * fields. Its attributeNames also lists name, for which this class declares no field.
 */
package welroren.forms.bo;

import welroren.secsignerext.Entity;

/**
 * A component of a form: a field with its name, position and required flag.
 */
public class FormComponent extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long formId;
	private Long componentId;
	/**
	 * The class offers a getter but no setter for index, and a setter but no getter for required.
	 * Both are wrapper types, so either may be null.
	 */
	private Integer index;
	private Boolean required;

	private static final String[] attributeNames = {
			"formId", "componentId", "name", "index", "required" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public Long getComponentId() {
		return componentId;
	}

	public void setComponentId(Long componentId) {
		this.componentId = componentId;
	}

	public Integer getIndex() {
		return index;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}
}
