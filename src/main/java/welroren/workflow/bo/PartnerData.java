package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * The business partner data of a portfolio (partner and contract number, free info text), shown
 * in the workflow protocol.
 */
public class PartnerData extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long orgId;
	private String partnerNumber;
	private String contractNumber;
	private String infoData;

	private static final String[] attributeNames = {
			"workflPortfolioId", "orgId", "partnerNumber", "contractNumber", "infoData" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getPartnerNumber() {
		return partnerNumber;
	}

	public String getContractNumber() {
		return contractNumber;
	}

	public String getInfoData() {
		return infoData;
	}
}
