package welroren.forms.bo;

import welroren.secsignerext.Entity;

/**
 * A selectable option of a form field: its value and position.
 */
public class FieldOption extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long fieldId;
	private String value;
	private Integer index;

	private static final String[] attributeNames = {
			"fieldId", "value", "index" };

	@Override
	public String[] defAttributes() { return attributeNames; }
}
