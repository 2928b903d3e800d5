/*
 * Carries one tenant config row as plain nullable fields: the owning tenantId, a setting name, its
 * string value, and who changed it and when. defAttributes returns the static name list, whose
 * five entries match the five fields in order.
 */
package welroren.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored tenant config entry: one named setting or attribute value of a tenant (table TenantConfig).
 */
public class TenantConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "tenantId", "name", "value", "modifiedBy", "modifiedDate" };

	private Long tenantId;
	private String name;
	private String value;
	private Long modifiedBy;
	private Date modifiedDate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	/**
	 * Stores the caller's Date object itself, so changing that Date afterwards through its own
	 * setters also changes this entry's modifiedDate.
	 */
	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
}
