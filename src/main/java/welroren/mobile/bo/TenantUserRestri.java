/*
 * Holds five nullable values, orgId, cntngntUserTypeId, maxCount, contingentId and userTypeId,
 * each written and read through plain accessors with no checks or conversions.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored tenant user restri (table TenantUserRestri).
 */
public class TenantUserRestri extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Each entry equals the name of a field below, in declaration order; defAttributes returns
	 * this one array to every caller without a copy, so its entries must not be changed.
	 */
	private static final String[] attributeNames = { "orgId", "cntngntUserTypeId", "maxCount", "contingentId", "userTypeId" };

	private Long orgId;
	private Long cntngntUserTypeId;
	/**
	 * An Integer, so it is null until set; nothing here rejects zero or negative counts.
	 */
	private Integer maxCount;
	private Long contingentId;
	private Long userTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	public Integer getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(Integer maxCount) {
		this.maxCount = maxCount;
	}

	public Long getContingentId() {
		return contingentId;
	}

	public void setContingentId(Long contingentId) {
		this.contingentId = contingentId;
	}

	public Long getUserTypeId() {
		return userTypeId;
	}

	public void setUserTypeId(Long userTypeId) {
		this.userTypeId = userTypeId;
	}
}
