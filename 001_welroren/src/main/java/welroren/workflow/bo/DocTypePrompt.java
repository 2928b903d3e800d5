package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A document type prompt of an org for one document class type.
 */
public class DocTypePrompt extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;
	private Long docClassTypeId;
	private Boolean active;

	private static final String[] attributeNames = {
			"orgId", "docClassTypeId", "active" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setDocClassTypeId(Long docClassTypeId) {
		this.docClassTypeId = docClassTypeId;
	}

	public boolean isActive() {
		return Boolean.TRUE.equals(active);
	}
}
