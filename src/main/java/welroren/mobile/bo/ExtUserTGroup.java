/*
 * Entity for an external group entry, keyed by a text primaryKey and carrying group, provider,
 * user type and organization ids. Its accessors store and return values unchanged, with no
 * validation.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored ext user t group (table ExtUserTGroup).
 */
public class ExtUserTGroup extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * defAttributes hands out this one static array, so callers must not change it.
	 */
	private static final String[] attributeNames = { "name", "groupId", "providerType", "userTypeId", "orgId", "primaryKey", "providerId" };

	private Long groupId;
	/**
	 * An Integer kept apart from providerId; nothing here keeps the two consistent.
	 */
	private Integer providerType;
	private Long userTypeId;
	private Long orgId;
	/**
	 * A String, unlike the Long id fields beside it, so it can hold any text key.
	 */
	private String primaryKey;
	private Long providerId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Integer getProviderType() {
		return providerType;
	}

	public void setProviderType(Integer providerType) {
		this.providerType = providerType;
	}

	public Long getUserTypeId() {
		return userTypeId;
	}

	public void setUserTypeId(Long userTypeId) {
		this.userTypeId = userTypeId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	/** @return the identity provider the external group comes from */
	public Long getProviderId() {
		return providerId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}
}
