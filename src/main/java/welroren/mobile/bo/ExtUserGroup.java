/*
 * Entity describing a group from an external provider: ids for the group, provider, organization,
 * type, user type and item, an item name and a selection flag. It also implements Group, so it can
 * be passed wherever that interface is expected. Its getters and setters pass fields through
 * unchanged and do no checks.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored ext user group (table ExtUserGroup).
 */
public class ExtUserGroup extends Entity implements welroren.user.bo.Group {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * defAttributes returns this shared static array itself, so adding a field means adding its
	 * name here too.
	 */
	private static final String[] attributeNames = { "groupId", "externalId", "typeId", "name", "userGroupIds", "providerId", "orgId", "itemName", "itemId", "selected", "itemIds", "providerType", "userTypeId", "extGroupId" };

	private Long groupId;
	/**
	 * externalId is a String here, while GenericUserGroup keeps its externalId as a Long, so the
	 * two are not interchangeable.
	 */
	private String externalId;
	private Long typeId;
	/**
	 * userGroupIds and itemIds each hold a single Long, not a collection.
	 */
	private Long userGroupIds;
	private Long providerId;
	private Long orgId;
	private String itemName;
	private Long itemId;
	/**
	 * getSelected returns the Boolean as stored, so it is null until set; unboxing that null
	 * throws NullPointerException.
	 */
	private Boolean selected;
	private Long itemIds;
	/**
	 * providerType is an Integer and providerId is a Long; they are separate attributes and
	 * neither is checked against the other.
	 */
	private Integer providerType;
	private Long userTypeId;
	private Long extGroupId;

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

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Long getUserGroupIds() {
		return userGroupIds;
	}

	public void setUserGroupIds(Long userGroupIds) {
		this.userGroupIds = userGroupIds;
	}

	public Long getProviderId() {
		return providerId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public Long getItemIds() {
		return itemIds;
	}

	public void setItemIds(Long itemIds) {
		this.itemIds = itemIds;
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

	public Long getExtGroupId() {
		return extGroupId;
	}

	public void setExtGroupId(Long extGroupId) {
		this.extGroupId = extGroupId;
	}
}
