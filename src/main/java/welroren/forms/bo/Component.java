package welroren.forms.bo;

import welroren.secsignerext.Entity;

/**
 * A reusable form component of an organisation: a field under a name.
 */
public class Component extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;
	private Long fieldId;

	private static final String[] attributeNames = {
			"orgId", "fieldId", "name" };

	@Override
	public String[] defAttributes() { return attributeNames; }
}
