package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * Signature information of a document vector of an org.
 */
public class DocVecSigInfo extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;

	private static final String[] attributeNames = {
			"orgId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
