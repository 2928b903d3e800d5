/*
 * Holds one ArchFilter record: a filterType id, org and portfolio ids, an expiry date and the
 * compared value. Two accessor pairs carry different names from their fields: getValue/setValue
 * read and write filterValue, and getCreatedAt/setCreatedAt read and write workflowStarted.
 */
package welroren.archive.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored arch filter (table ArchFilter).
 */
public class ArchFilter extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "filterType", "orgId", "archPortfolioId", "expiryDate", "filterValue", "workflowStarted", "dateCreated" };

	private Long filterType;
	private Long orgId;
	private Long archPortfolioId;
	private Date expiryDate;
	private String filterValue;
	private Date workflowStarted;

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

	public Long getArchPortfolioId() {
		return archPortfolioId;
	}

	public void setArchPortfolioId(Long archPortfolioId) {
		this.archPortfolioId = archPortfolioId;
	}

	/** The value the archive search compares (column filterValue). */
	public String getValue() {
		return filterValue;
	}

	/**
	 * Writes filterValue. Bean tools will see this as a property named value, not filterValue.
	 */
	public void setValue(String value) {
		this.filterValue = value;
	}

	/** The date the archive search bounds the filter by (column workflowStarted). */
	public Date getCreatedAt() {
		return workflowStarted;
	}

	/**
	 * Writes workflowStarted; no accessor carries that field's own name.
	 */
	public void setCreatedAt(Date createdAt) {
		this.workflowStarted = createdAt;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

}
