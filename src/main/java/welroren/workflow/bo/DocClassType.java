/*
 * Stores a document class type name under an org id; both fields are only set here, through plain
 * setters.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A document class type of an org.
 */
public class DocClassType extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;
	private String typeName;

	private static final String[] attributeNames = {
			"orgId", "typeName" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
