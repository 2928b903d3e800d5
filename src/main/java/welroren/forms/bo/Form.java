/*
 * Entity bean of a form with two attributes, orgId and formId, which match its two fields. The
 * class itself offers setters for both and no getters.
 */
package welroren.forms.bo;

import welroren.secsignerext.Entity;

/**
 * A form of an org.
 */
public class Form extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;
	private Long formId;

	private static final String[] attributeNames = {
			"orgId", "formId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}
}
