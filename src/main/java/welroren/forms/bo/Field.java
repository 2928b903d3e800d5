/*
 * Entity bean of a field definition, with orgId and typeId as its two attributes. The class itself
 * offers only a setter for orgId and only a getter for typeId.
 */
package welroren.forms.bo;

import welroren.secsignerext.Entity;

/**
 * A field type definition of an org.
 */
public class Field extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;
	private Long typeId;

	private static final String[] attributeNames = {
			"orgId", "typeId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getTypeId() {
		return typeId;
	}
}
