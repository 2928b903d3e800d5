/*
 * Holds one stored configuration entry for an org or tenant: its name, type, string value,
 * inheritance level and a set of Boolean flags. defAttributes reports fourteen attribute names,
 * one for each field, and every accessor passes its value through unchanged. Each Boolean
 * accessor, including isInheritReadAllowed and isInheritWriteAllowed, returns null while its flag
 * is unset.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * Stored org inherit config (table OrgInheritConfig).
 */
public class OrgInheritConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The names follow the same order as the fields below, and each name matches a field of this
	 * class.
	 */
	private static final String[] attributeNames = { "orgId", "configName", "visible", "editable", "configType", "value", "inheritanceLevel", "applicable", "modifiable", "tenantId", "overwrite", "override", "inheritReadAllowed", "inheritWriteAllowed" };

	private Long orgId;
	private String configName;
	private Boolean visible;
	private Boolean editable;
	private Integer configType;
	/**
	 * value is a String for every configType. This class neither converts it nor checks it against
	 * configType.
	 */
	private String value;
	/**
	 * inheritanceLevel and tenantId are Long and stay null until set. No range check is made on
	 * either.
	 */
	private Long inheritanceLevel;
	private Boolean applicable;
	private Boolean modifiable;
	private Long tenantId;
	/**
	 * overwrite and override are two separate flags, each with its own attribute; setting one
	 * leaves the other unchanged.
	 */
	private Boolean overwrite;
	private Boolean override;
	private Boolean inheritReadAllowed;
	private Boolean inheritWriteAllowed;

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

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public Boolean getEditable() {
		return editable;
	}

	public void setEditable(Boolean editable) {
		this.editable = editable;
	}

	public Integer getConfigType() {
		return configType;
	}

	public void setConfigType(Integer configType) {
		this.configType = configType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getInheritanceLevel() {
		return inheritanceLevel;
	}

	public void setInheritanceLevel(Long inheritanceLevel) {
		this.inheritanceLevel = inheritanceLevel;
	}

	public Boolean getApplicable() {
		return applicable;
	}

	public void setApplicable(Boolean applicable) {
		this.applicable = applicable;
	}

	public Boolean getModifiable() {
		return modifiable;
	}

	public void setModifiable(Boolean modifiable) {
		this.modifiable = modifiable;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Boolean getOverwrite() {
		return overwrite;
	}

	public void setOverwrite(Boolean overwrite) {
		this.overwrite = overwrite;
	}

	public Boolean getOverride() {
		return override;
	}

	public void setOverride(Boolean override) {
		this.override = override;
	}

	/**
	 * The getter returns a Boolean, not a boolean, so a condition such as if
	 * (config.isInheritReadAllowed()) throws NullPointerException while the flag is unset.
	 * Boolean.TRUE.equals reads an unset flag as false.
	 */
	public Boolean isInheritReadAllowed() {
		return inheritReadAllowed;
	}

	public void setInheritReadAllowed(Boolean inheritReadAllowed) {
		this.inheritReadAllowed = inheritReadAllowed;
	}

	public Boolean isInheritWriteAllowed() {
		return inheritWriteAllowed;
	}

	public void setInheritWriteAllowed(Boolean inheritWriteAllowed) {
		this.inheritWriteAllowed = inheritWriteAllowed;
	}
}
