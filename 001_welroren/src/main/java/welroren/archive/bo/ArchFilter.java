package welroren.archive.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored arch filter (table ArchFilter).
 */
public class ArchFilter extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "filterType", "orgId", "maxRows", "archPortfolioId", "value", "createdAt", "expiryDate", "filterValue", "workflowStarted" };

	private Long filterType;
	private Long orgId;
	private Long maxRows;
	private Long archPortfolioId;
	private String value;
	private Date createdAt;
	private Date expiryDate;
	private String filterValue;
	private String workflowStarted;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getFilterType() {
		return filterType;
	}

	public void setFilterType(Long filterType) {
		this.filterType = filterType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(Long maxRows) {
		this.maxRows = maxRows;
	}

	public Long getArchPortfolioId() {
		return archPortfolioId;
	}

	public void setArchPortfolioId(Long archPortfolioId) {
		this.archPortfolioId = archPortfolioId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getFilterValue() {
		return filterValue;
	}

	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}

	public String getWorkflowStarted() {
		return workflowStarted;
	}

	public void setWorkflowStarted(String workflowStarted) {
		this.workflowStarted = workflowStarted;
	}
}
