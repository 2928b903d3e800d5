/*
 * Holds one metadata value of a portfolio: the org, the portfolio, the metadata type id and the
 * value as a string. The full WflMetaDataType can be attached next to the type id. Setting one
 * does not change the other, so callers must keep them referring to the same type.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A metadata value of a portfolio for one metadata type of its org.
 */
public class WorkflPfMetaData extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;
	private Long workflPortfolioId;
	private Long metaDataTypeId;
	private String portfolioValue;
	/** The type of the entry, when loaded with it; not stored. */
	private transient WflMetaDataType metaDataType;

	/**
	 * The list includes name, which has no field in this class, and leaves out the transient
	 * metaDataType.
	 */
	private static final String[] attributeNames = {
			"orgId", "workflPortfolioId", "metaDataTypeId", "name", "portfolioValue" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public Long getMetaDataTypeId() {
		return metaDataTypeId;
	}

	public void setMetaDataTypeId(Long metaDataTypeId) {
		this.metaDataTypeId = metaDataTypeId;
	}

	public String getPortfolioValue() {
		return portfolioValue;
	}

	public void setPortfolioValue(String portfolioValue) {
		this.portfolioValue = portfolioValue;
	}

	public WflMetaDataType getMetaDataType() {
		return metaDataType;
	}

	public void setMetaDataType(WflMetaDataType metaDataType) {
		this.metaDataType = metaDataType;
	}
}
